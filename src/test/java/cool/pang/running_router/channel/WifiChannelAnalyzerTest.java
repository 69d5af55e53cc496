/*
 * Gives Robolectric's shadow WifiManager fixed scan lists and checks the per-channel scores and
 * the best-channel order that WifiChannelAnalyzer reports. Each test sets the scan list, and where
 * needed the scan outcome, before it builds the analyzer, and only then reads the scores.
 */
package cool.pang.running_router.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WifiChannelAnalyzerTest {

    /**
     * Builds one access point entry whose BSSID ends in frequency % 100, so 2412 gives "...:12"
     * and 2437 gives "...:37"; two entries on the same frequency would share a BSSID.
     */
    private static ScanResult ap(String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:" + (frequency % 100);
        result.frequency = frequency;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @Test
    public void crowdedChannelsScoreHighAndTheFarthestChannelIsBest() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // By the 802.11 channel plan, 2412 MHz is channel 1, 2437 is channel 6 and 5745 is 5 GHz
        // channel 149.
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(
                ap("a", 2412, -40), ap("b", 2437, -50), ap("c", 5745, -30)));

        WifiChannelAnalyzer analyzer = new WifiChannelAnalyzer(context);

        // Both expected scores equal 100 plus the signal level: -40 dBm gives 60 on channel 1, and
        // -50 dBm gives 50 on channel 6.
        assertEquals(60.0, analyzer.getChannelScores().get(1), 1e-9);
        assertEquals(50.0, analyzer.getChannelScores().get(6), 1e-9);
        // Channel 2 is one step from the strong radio on channel 1 and channel 3 is two steps from
        // it, so a channel nearer a busy one is expected to score higher.
        assertTrue(analyzer.getChannelScores().get(2) > analyzer.getChannelScores().get(3));
        // The map is read in iteration order, so its first value is taken as the best channel; 13
        // is the 2.4 GHz channel farthest from channels 1 and 6.
        int best = analyzer.getScoreToChannel().values().iterator().next();
        assertEquals(13, best);
    }

    @Test
    public void aRefusedScanStillScoresTheLatestScanList() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(ap("a", 2412, -40)));
        // The scan request is refused, yet the scan list already held is still expected to be
        // scored.
        Shadows.shadowOf(wifi).setStartScanSucceeds(false);

        WifiChannelAnalyzer analyzer = new WifiChannelAnalyzer(context);

        assertEquals(60.0, analyzer.getChannelScores().get(1), 1e-9);
    }

    @Test
    public void everyRadioOfOneSsidScoresItsChannel() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // a mesh on channels 1 and 11, and a dual-band router on channel 6 and 5 GHz
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(ap("mesh", 2412, -40), ap("mesh", 2462, -50),
                ap("home", 2437, -50), ap("home", 5745, -30)));

        WifiChannelAnalyzer analyzer = new WifiChannelAnalyzer(context);

        // Channel 11 has only the second "mesh" radio, so its 50 shows that each radio of an SSID
        // is counted, not just one per name.
        assertEquals(60.0, analyzer.getChannelScores().get(1), 1e-9);
        assertEquals(50.0, analyzer.getChannelScores().get(6), 1e-9);
        assertEquals(50.0, analyzer.getChannelScores().get(11), 1e-9);
    }
}
