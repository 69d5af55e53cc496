/*
 * Rates the 2.4 GHz channels 1 to 13 by how much nearby Wi-Fi signal falls on each one, all worked
 * out once in the constructor from a fresh WifiInfoCollector scan. Each access point's strength
 * peaks on its own channel and drops along a downward parabola over the two channels on either
 * side. These shares are summed per channel, and the totals are offered both by channel and
 * re-keyed by score.
 */
package cool.pang.running_router.channel;

import android.content.Context;
import android.net.wifi.ScanResult;

import cool.pang.running_router.channel.wifi.WifiInfoCollector;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WifiChannelAnalyzer {

    private Map<String, Map<Integer, Double>> channelLevelsByBssid;

    private Map<Integer, Double> channelScores;

    /**
     * A TreeMap, so scores iterate in ascending order; channels with equal totals share one key
     * and only the last one written stays.
     */
    private Map<Double, Integer> scoreToChannel;


    /**
     * Never reassigned, so the check in the scan loop drops only results whose SSID is empty.
     */
    private String previousSsid = "";

    public WifiChannelAnalyzer(Context context) {
        channelLevelsByBssid = new HashMap<>();
        channelScores = new HashMap<>();
        scoreToChannel = new TreeMap<>();

        WifiInfoCollector collector = new WifiInfoCollector(context);

        for (int i = 1; i < 14; i++) {
            channelScores.put(i, 0.0);
        }

        for (ScanResult scanResult : collector.getScanResults()) {
            double channel = frequencyToChannel(scanResult.frequency);
            // Shifts dBm so that -100 becomes 0; e.g. -50 dBm gives 50.
            double level = scanResult.level + 100;

            //每个ssid添加得分

            if (!scanResult.SSID.equals(previousSsid)) {
                double zeroChannel = channel - 2.2;
                // parabola through (channel, level) that reaches 0 at zeroChannel
                double coefficient = (0 - level) / ((zeroChannel - channel) * (zeroChannel - channel));

                Map<Integer, Double> channelLevels = new HashMap<>();

                // Keys outside 1 to 13, such as -1 and 0 for channel 1, are stored but skipped
                // when summing.
                channelLevels.put((int) (channel - 2), coefficient * (channel - 2 - channel) * (channel - 2 - channel) + level);
                channelLevels.put((int) (channel - 1), coefficient * (channel - 1 - channel) * (channel - 1 - channel) + level);
                channelLevels.put((int) channel, coefficient * (channel - channel) * (channel - channel) + level);
                channelLevels.put((int) (channel + 1), coefficient * (channel + 1 - channel) * (channel + 1 - channel) + level);
                channelLevels.put((int) (channel + 2), (channel + 2 - channel) * (coefficient * (channel + 2 - channel)) + level);


                // Keyed by BSSID, so each radio of an SSID broadcast by several (dual-band, mesh)
                // adds its own share.
                channelLevelsByBssid.put(scanResult.BSSID, channelLevels);

            }
        }


        Map<Double, Double> scores = new HashMap<>();


        for (String bssid : channelLevelsByBssid.keySet()) {
            Map<Integer, Double> channelLevels = channelLevelsByBssid.get(bssid);

            for (Integer nearbyChannel : channelLevels.keySet()) {

                // Only the seeded channels 1 to 13 are counted, so 5 GHz results (channel 36 and
                // up) add nothing.
                if (channelScores.containsKey(nearbyChannel))
                    channelScores.put(nearbyChannel, channelScores.get(nearbyChannel) + channelLevels.get(nearbyChannel));
            }
        }

        for (Integer n : channelScores.keySet()) {
            scoreToChannel.put(channelScores.get(n), n);
        }
    }


    public Map<Double, Integer> getScoreToChannel() {
        return scoreToChannel;
    }

    public Map<Integer, Double> getChannelScores() {
        return channelScores;
    }

    double frequencyToChannel(double frequency) {
        // Example: 2412 MHz gives 1, 2437 gives 6, 5180 gives 36; the cast truncates any
        // remainder.
        return (int) (frequency < 2500 ? (frequency - 2407) / 5 : (frequency - 5725) / 5 + 145);
    }


}
