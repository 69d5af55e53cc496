/*
 * Reads the current Wi-Fi connection once, in the constructor, and keeps the SSID without quotes,
 * the BSSID and the gateway address as dotted text for the getters.
 */
package cool.pang.running_router.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

//获取wifi等网络信息
public class WifiNetworkInfo {
    private String ssid = "";
    private String bssid = "";
    private String gateway = "";

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getGateway() {
        return gateway;
    }

    public WifiNetworkInfo(Context context) {
        // android get wifi ssid:
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssidStr = wifiInfo.getSSID();
        // getSSID wraps a named network in double quotes, so removing every quote turns
        // "\"MyNet\"" into MyNet.
        ssid = ssidStr != null ? ssidStr.replaceAll("\"", "") : "";
        // Stored exactly as returned, with no null check.
        bssid = wifiInfo.getBSSID();
        //获得网关
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String gatewayIP = ipToString(dhcpInfo.gateway);
        String networkMask = ipToString(dhcpInfo.netmask);
        gateway = gatewayIP;

    }

    //int型IP转String型
    private String ipToString(long addr) {
        // DhcpInfo keeps the first octet in the lowest byte, so the bytes are read from low to
        // high: 0x0101A8C0 becomes 192.168.1.1.
        StringBuffer buf = new StringBuffer();
        buf.append(String.valueOf((int) (addr & 0xff))).append('.').append(String.valueOf((int) (addr >> 8 & 0xff))).append(
                '.').append(String.valueOf((int) (addr >> 16 & 0xff))).append('.').append(String.valueOf((int) (addr >> 24 & 0xff)));
        return buf.toString();
    }
}
