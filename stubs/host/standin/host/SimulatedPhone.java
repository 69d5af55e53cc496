// Host part: the simulated phone's Wi-Fi, set on Robolectric's shadows from settings (system properties).
package standin.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Settings: phone.wifi (on|off), phone.ssid, phone.bssid, phone.gateway, phone.ip, phone.rssi,
 * phone.linkSpeed, phone.frequency, and phone.scan: nearby networks as "ssid|bssid|MHz|dBm|capabilities;...".
 */
public final class SimulatedPhone {
    public static final String DEFAULT_SCAN = "%s|%s|%s|%s|[WPA2-PSK-CCMP][ESS];"
            + "Office|c8:3a:35:10:20:30|2412|-62|[WPA-PSK-TKIP][ESS];"
            + "Cafe|00:1d:0f:aa:bb:cc|2462|-75|[ESS];"
            + "Home-5G|14:cf:92:12:34:57|5745|-55|[WPA2-PSK-CCMP][ESS];"
            + "Lab-5G|f4:f2:6d:01:02:03|5180|-70|[WEP][ESS]";

    private SimulatedPhone() {
    }

    public static String setting(String name, String value) {
        return System.getProperty("phone." + name, value);
    }

    /** Applies the settings: Wi-Fi on or off, the connection, DHCP and scan results; the phone plays any sound. */
    public static void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        setWifi(!"off".equals(setting("wifi", "on")));
    }

    public static void setWifi(boolean on) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String ssid = setting("ssid", "Home");
        String bssid = setting("bssid", "14:cf:92:12:34:56");
        String frequency = setting("frequency", "2437");
        String rssi = setting("rssi", "-45");
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, on,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(connectivity).setActiveNetworkInfo(on ? info : null);
        wifi.setWifiEnabled(on);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();
        List<ScanResult> scan = new ArrayList<>();
        if (on) {
            ShadowWifiInfo shadow = shadowOf(connection);
            shadow.setSSID("\"" + ssid + "\"");
            shadow.setBSSID(bssid);
            shadow.setRssi(Integer.parseInt(rssi));
            shadow.setLinkSpeed(Integer.parseInt(setting("linkSpeed", "72")));
            shadow.setFrequency(Integer.parseInt(frequency));
            shadow.setMacAddress("02:00:00:00:00:00");
            try {
                shadow.setInetAddress(InetAddress.getByName(setting("ip", "127.0.0.1")));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            dhcp.ipAddress = address(setting("ip", "127.0.0.1"));
            dhcp.gateway = address(setting("gateway", "127.0.0.1"));
            dhcp.netmask = address("255.0.0.0");
            dhcp.dns1 = address(setting("gateway", "127.0.0.1"));
            for (String line : setting("scan", String.format(DEFAULT_SCAN, ssid, bssid, frequency, rssi)).split(";")) {
                String[] field = line.split("\\|");
                if (field.length < 5) {
                    continue;
                }
                ScanResult result = new ScanResult();
                result.SSID = field[0];
                result.BSSID = field[1];
                result.frequency = Integer.parseInt(field[2]);
                result.level = Integer.parseInt(field[3]);
                result.capabilities = field[4];
                scan.add(result);
            }
        }
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setScanResults(scan);
    }

    /** Switches Wi-Fi and tells the app, as the phone does, with a connectivity broadcast. */
    @SuppressWarnings("deprecation")
    public static void switchWifi(boolean on) {
        setWifi(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** An IPv4 address in DhcpInfo's byte order (first octet lowest). */
    private static int address(String dotted) {
        String[] part = dotted.split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | Integer.parseInt(part[i]);
        }
        return value;
    }
}
