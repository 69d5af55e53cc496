/*
 * Checks three animated screens, ScanApActivity, ChannelAnalysisActivity and RotateBallActivity,
 * by stepping Robolectric's main looper clock. setUp pauses the Choreographer and sets phone.rssi
 * to -50 before SimulatedPhone.setUp; tearDown clears both. The run helper advances time in 50 ms
 * slices, so callbacks timed within a span fire in order. Several tests destroy a screen and then
 * check that nothing it scheduled runs afterwards.
 */
package cool.pang.running_router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import cool.dong.router.R;
import standin.host.SimulatedPhone;

@RunWith(RobolectricTestRunner.class)
public class RadarScreensJobTest {

    @Before
    public void setUp() {
        // Frames come on the clock, so the screens' endless animations let the looper idle.
        ShadowChoreographer.setPaused(true);
        // phone.rssi is set before SimulatedPhone.setUp. The test that later changes it calls
        // setUp again after setting the new value.
        System.setProperty("phone.rssi", "-50");
        SimulatedPhone.setUp();
    }

    @After
    public void tearDown() {
        System.clearProperty("phone.rssi");
        // Clearing the paused flag here matters, because otherwise frames in later test classes
        // would only come as the clock advances.
        ShadowChoreographer.setPaused(false); // Robolectric keeps it for the next test class
    }

    private static void run(long millis) {
        // Any millis that is not a multiple of 50 rounds up to the next slice. For example, 1030
        // runs 21 slices, which is 1050 ms.
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void theRadarSweepsToTheConnectedNetworksSignal() {
        ScanApActivity activity = Robolectric.buildActivity(ScanApActivity.class).setup().get();
        run(1000);

        // -50 dBm sweeps to 120 + 3 * -50 = -30 degrees, in the middle band (-40, -20]: 良.
        assertEquals("信号强度：-30", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals("良", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertTrue(activity.findViewById(R.id.imageView2).getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void theChannelChartHasACurvePerNetworkPeakingAtItsChannel() {
        ChannelAnalysisActivity activity = Robolectric.buildActivity(ChannelAnalysisActivity.class).setup().get();
        run(3500);

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // buildChartData is called directly on the phone's scan results, so the chart's data can
        // be checked apart from its drawing.
        LineData data = activity.buildChartData(wifi.getScanResults());
        // The default simulated scan gives five data sets, and set 0 is the one whose highest y
        // value is checked.
        assertEquals(5, data.getDataSetCount());
        LineDataSet home = data.getDataSets().get(0);
        // peak starts at 0, so only positive y values can raise it; the highest value must come to
        // 50 within 0.01.
        float peak = 0;
        for (int i = 0; i < home.getYVals().size(); i++) {
            peak = Math.max(peak, home.getYVals().get(i).getVal());
        }
        assertEquals(50f, peak, 0.01f);
        // After 3.5 s of clock the chart has been laid out with a nonzero width.
        assertTrue(activity.findViewById(R.id.lineChart1).getWidth() > 0);
    }

    @Test
    public void theBallsSplitAndJoinAgain() {
        RotateBallActivity activity = Robolectric.buildActivity(RotateBallActivity.class).setup().get();
        View ball2 = activity.findViewById(R.id.imageView2);

        // At 1400 ms ball2 is hidden by the split; 400 ms later, at 1800 ms, it must be visible
        // again after the join.
        run(1400);
        assertEquals(View.INVISIBLE, ball2.getVisibility());
        run(400);
        assertEquals(View.VISIBLE, ball2.getVisibility());
        assertTrue(activity.findViewById(R.id.imageView1).getAnimation() != null);
    }

    @Test
    public void leavingTheChannelChartStopsItsRefresh() {
        ActivityController<ChannelAnalysisActivity> controller = Robolectric.buildActivity(ChannelAnalysisActivity.class).setup();
        ChannelAnalysisActivity activity = controller.get();
        controller.pause().stop().destroy();
        // After destroy, refreshHandler must hold no pending refreshRunnable; otherwise the
        // refresh would keep firing on a dead screen.
        assertFalse(activity.refreshHandler.hasCallbacks(activity.refreshRunnable));
    }

    @Test
    public void aSingleNetworkGetsAnXAxisAsLongAsItsCurve() {
        // A single pipe-separated scan entry replaces the default scan. SimulatedPhone.setUp is
        // called again so that the entry takes effect, and the finally block clears it for the
        // other tests.
        System.setProperty("phone.scan", "Home|14:cf:92:12:34:56|2437|-50|[ESS]");
        try {
            SimulatedPhone.setUp();
            ChannelAnalysisActivity activity = Robolectric.buildActivity(ChannelAnalysisActivity.class).setup().get();
            WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            LineData data = activity.buildChartData(wifi.getScanResults());
            assertEquals(1, data.getDataSetCount());
            // The x-axis label count must equal the single curve's point count, so the curve
            // neither overruns nor leaves empty axis.
            assertEquals(data.getDataSets().get(0).getEntryCount(), data.getXValCount());
        } finally {
            System.clearProperty("phone.scan");
        }
    }

    @Test
    public void theRadarStopsOnceTheScreenIsLeft() {
        var screen = Robolectric.buildActivity(ScanApActivity.class).setup();
        run(1000);
        screen.pause().stop().destroy();
        // The phone now reports -60 dBm. If the destroyed screen still polled Wi-Fi, the label
        // would move away from the -30 shown before.
        System.setProperty("phone.rssi", "-60");
        SimulatedPhone.setUp();
        run(2000);
        assertEquals("信号强度：-30", ((TextView) screen.get().findViewById(R.id.textView1)).getText().toString());
        // neither the sweep nor the Wi-Fi reading is scheduled any more
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void theBallsStopOnceTheScreenIsLeft() {
        ActivityController<RotateBallActivity> controller = Robolectric.buildActivity(RotateBallActivity.class).setup();
        View ball2 = controller.get().findViewById(R.id.imageView2);
        controller.pause().stop().destroy();

        // the split at 1250 ms never comes
        run(1400);
        // ball2 stays visible because destroying the screen cancelled the scheduled split.
        assertEquals(View.VISIBLE, ball2.getVisibility());
    }
}
