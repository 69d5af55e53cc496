/*
 * Reads the current Wi-Fi connection (SSID, BSSID, addresses, signal, DHCP values) and the latest
 * scan list from WifiManager, and caches them in fields for the getters. The constructor runs both
 * refreshes once, so values are ready right after construction. setAutoRefresh can then repeat
 * them on the main thread through a Handler. Scan processing picks out the results whose SSID
 * matches the connected one, so refreshConnectionInfo must run before refreshScanResults for
 * capabilities, frequency, level and channel to describe the current network.
 */
package cool.pang.running_router.channel.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cool.pang.running_router.util.Logger;

import java.util.List;

public class WifiInfoCollector {

    private final Context context;

    private WifiManager wifiManager;

    private List<ScanResult> scanResults;

    /**
     * Bound to the main looper, so every automatic refresh runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshConnectionInfo();
            refreshScanResults();

            // Reposts itself and reads refreshInterval at each run; the chain continues until
            // setAutoRefresh removes it.
            handler.postDelayed(this, refreshInterval);
        }
    };

    /**
     * Milliseconds between automatic refreshes, set only by setAutoRefresh.
     */
    private int refreshInterval = 0;

    public WifiInfoCollector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        refreshConnectionInfo();
        refreshScanResults();
    }

    /**
     * These start empty or 0 and are overwritten by the refreshes; Java runs field initializers
     * before the constructor body, so they do not undo the constructor's refreshes.
     */
    private String ssid = "";
    private String bssid = "";
    private boolean hiddenSsid = false;
    private String ipAddress = "";
    private String macAddress = "";
    private int rssi = 0;
    private int linkSpeed = 0;

    private String gateway = "";
    private String netmask = "";
    private String dns1 = "";
    private String dns2 = "";

    private String capabilities = "";
    private int frequency = 0;
    private int level = 0;
    private int channel = 0;


    public String getConnectedSsid(Context context) {
        String ssid;
        // API 26 or lower, and API 28, read WifiInfo; API 27 reads the active network's extra
        // info; any other level, including 29 and later, yields "unknown id".
        if (Build.VERSION.SDK_INT <= 26 || Build.VERSION.SDK_INT == 28) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;
            WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();

            // Before API 19 the SSID keeps its surrounding quotes; from 19 on they are removed.
            if (Build.VERSION.SDK_INT < 19)
                ssid = wifiConnectionInfo.getSSID();
            else
                ssid = wifiConnectionInfo.getSSID().replace("\"", "");
        } else if (Build.VERSION.SDK_INT == 27) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            assert manager != null;
            NetworkInfo activeInfo = manager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected() && activeInfo.getExtraInfo() != null)
                ssid = activeInfo.getExtraInfo().replace("\"", "");
            else
                ssid = "unknown id";
        } else
            ssid = "unknown id";
        return ssid;
    }


    public void refreshConnectionInfo() {

        //Basic status
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // getSSID wraps a UTF-8 name in double quotes; stripping them lets refreshScanResults
        // compare it with ScanResult.SSID.
        ssid = wifiInfo.getSSID();
        if (ssid != null)
            ssid = ssid.replaceAll("\"", "");

        bssid = wifiInfo.getBSSID();

        hiddenSsid = wifiInfo.getHiddenSSID();

        ipAddress = ipToString(wifiInfo.getIpAddress());

        linkSpeed = wifiInfo.getLinkSpeed();
        //local mac
        macAddress = wifiInfo.getMacAddress();

        rssi = wifiInfo.getRssi();


        //DHCP related
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // When DHCP info is null, the earlier gateway, netmask and DNS values are kept.
        if (dhcpInfo != null) {

            gateway = ipToString(dhcpInfo.gateway);
            netmask = ipToString(dhcpInfo.netmask);
            dns1 = ipToString(dhcpInfo.dns1);
            dns2 = ipToString(dhcpInfo.dns2);
        }

    }

    public void refreshScanResults() {

        Logger.verbose("aaa", "refreshAdvanceInfo");

        // startScan only requests a new scan; getScanResults returns the last completed list.
        boolean canScan = wifiManager.startScan();
        // The scan list is read when startScan reports success, or when none has been read yet: a
        // refused or throttled scan leaves the system's latest list readable.
        if (canScan || scanResults == null) {
            scanResults = wifiManager.getScanResults();

            for (ScanResult result : scanResults) {
                // Each matching result overwrites the fields, so when the connected SSID has
                // several BSSIDs, the last one in the list wins.
                if (result.SSID.equals(ssid)) {
                    capabilities = result.capabilities;
                    frequency = result.frequency;
                    level = result.level;
                    capabilities = result.capabilities;
                    channel = frequencyToChannel(frequency);
                    rssiToQuality(level);
                }
            }
        }
    }

    public void setAutoRefresh(Boolean enabled, int msInterval) {
        refreshInterval = msInterval;
        if (enabled) {
            // Removing first keeps a single repeating chain even if this is called several times
            // while enabled.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, refreshInterval);
        } else {
            handler.removeCallbacks(refreshTask);
        }
    }

    public int rssiToQuality(int rssi) {
        // A linear map from dBm with integer division; e.g. -63 gives 25 and -113 gives 0.
        return (rssi + 113) / 2;
    }

    public int frequencyToChannel(double freq) {
        // 2.4 GHz counts 5 MHz steps from 2407; 5 GHz counts 5 MHz steps from 5725 as channel 145.
        return (int) (freq < 2500 ? (freq - 2407) / 5 : (freq - 5725) / 5 + 145);
    }


    private String ipToString(long ip) {
        // The int holds the first octet in its low byte, so the low byte is printed first; e.g.
        // 0x0100A8C0 prints 192.168.0.1.
        return new StringBuffer().append(String.valueOf((int) (ip & 0xff))).append('.').
                append(String.valueOf((int) (ip >> 8 & 0xff))).append('.').
                append(String.valueOf((int) (ip >> 16 & 0xff))).append('.').
                append(String.valueOf((int) (ip >> 24 & 0xff))).toString();
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }

    public String getGateway() {
        return gateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getLevel() {
        return level;
    }

    public int getChannel() {
        return channel;
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    public int getEncryptionType() {
        // wpa2 is tested before wpa because any string containing "wpa2" also contains "wpa";
        // gives 3 for WPA2, 1 for WPA, 2 for WEP, and 0 otherwise, including null capabilities.
        return (capabilities != null && capabilities.toLowerCase().contains("wpa2")) ? 3 : (capabilities != null && capabilities.toLowerCase().contains("wpa")) ? 1 : (capabilities != null && capabilities.toLowerCase().contains("wep")) ? 2 : 0;
    }
}
