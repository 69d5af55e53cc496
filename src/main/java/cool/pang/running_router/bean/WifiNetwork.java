/*
 * Holds one scanned Wi-Fi network's fields plus the data for its signal chart: a list of chart
 * Entry points and a list of X labels. Both lists start empty. The labels list has only a getter,
 * and callers such as WifiListAdapter add to the returned list in place. The entries list can also
 * be replaced through setEntries. The ENCRYPT_ constants are the values that getEncryptMode is
 * compared against.
 */
package cool.pang.running_router.bean;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

/**
 * 保存WIFI网络的信息
 */
public class WifiNetwork {

    private ArrayList<String> labels = new ArrayList<String>();

    /**
     * Returns the live list, not a copy, so anything the caller adds changes this network's
     * labels.
     */
    public ArrayList<String> getLabels() {
        return labels;
    }

    private ArrayList<Entry> entries = new ArrayList<Entry>();

    // 加密模式
    public static final int ENCRYPT_OPEN = 0;
    public static final int ENCRYPT_WEP = 1;
    public static final int ENCRYPT_WPA = 2;
    public static final int ENCRYPT_WPA2 = 3;
    private int encryptMode;
    // SSID
    private String ssid;
    private int channel;
    // BSSID
    private String bssid;
    private int signalLevel;
    private String model;
    private int quality;
    /**
     * WifiListAdapter subtracts this from System.currentTimeMillis(), so it is read as epoch
     * milliseconds.
     */
    private long scanTime;

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public long getScanTime() {
        return scanTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public ArrayList<Entry> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<Entry> entries) {
        this.entries = entries;
    }
}
