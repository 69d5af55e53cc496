/*
 * Plain holder for one access point's scan values, filled through update, with the channel derived
 * from the frequency when asked for.
 */
package cool.pang.running_router.channel.wifi;

public class WifiApInfo {
    private String ssid = "";
    private String bssid = "";

    private String capabilities = "";
    private int level = 0;
    public int frequency = 0;
    /**
     * update never sets width or channel, so width stays 0 unless the public field is written
     * directly.
     */
    public int width = 0;
    public int channel = 0;


    public void update(String ssid,String bssid,String capabilities,int level,int frequency){
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.level = level;
        this.frequency = frequency;
    }


    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public int getLevel() {
        return level;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getWidth() {
        return width;
    }

    public int getChannel() {
        // Recomputed from the current frequency on each call and cached in the public field; e.g.
        // 2437 MHz gives 6 and 5745 gives 149.
        channel = (int)frequencyToChannel(frequency);
        return channel;
    }

    double frequencyToChannel(double frequency) {
        return (int) (frequency < 2500 ? (frequency - 2407) / 5 : (frequency - 5725) / 5 + 145);
    }
}
