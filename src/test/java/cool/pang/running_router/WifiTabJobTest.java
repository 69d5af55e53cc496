/*
 * Exercises MainActivity's Wi-Fi tab, its four pages and the stability screen under Robolectric.
 * SimulatedPhone supplies the scans, the signal and the Wi-Fi state, and AppHost advances the
 * app's time. A test changes the phone by setting phone.scan, phone.rssi or ping.path and then
 * calling SimulatedPhone.setUp again; clearSettings clears or restores those properties afterwards
 * so the next test starts from the default scan. The choreographer is paused so frames follow
 * AppHost's clock, and unpaused afterwards because Robolectric keeps the setting. Helpers read
 * view text, chart data by reflection, drawable resource ids and the cursor's animated offset.
 */
package cool.pang.running_router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.crash.MyApplication;
import standin.host.AppHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;
import cool.pang.running_router.widget.ChannelCheckBar;

/** The Wi-Fi tab of MainActivity and its four pages, on the simulated phone. */
@RunWith(RobolectricTestRunner.class)
public class WifiTabJobTest {

    /**
     * Set by openWifiTab; it stays null in the tests that build WiFiStabilityTest directly.
     */
    private MainActivity activity;
    /**
     * JUnit builds a new instance for each test, so this holds the value from before the test,
     * which clearSettings puts back after a test sets /usr/bin/ping.
     */
    private final String pingPath = System.getProperty("ping.path");

    @Before
    public void setUp() {
        SimulatedPhone.setUp();
        ShadowChoreographer.setPaused(true); // frames on the clock, as AppHost runs the app
    }

    @After
    public void clearSettings() {
        ShadowChoreographer.setPaused(false); // Robolectric keeps it for the next test class
        System.clearProperty("phone.scan");
        System.clearProperty("phone.rssi");
        // When there was no earlier value, Settings.restore handles the property; otherwise the
        // captured value is set again.
        if (pingPath == null) {
            Settings.restore("ping.path");
        } else {
            System.setProperty("ping.path", pingPath);
        }
    }

    /** Starts MainActivity and opens its Wi-Fi tab (page 1). */
    private void openWifiTab() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.rank).getParent()).findViewById(R.id.wifi_info).performClick();
        AppHost.run(1500);
    }

    /** The Wi-Fi tab's own view (WifiFragment's root). */
    private View wifiTab() {
        // Two levels above the view pager is taken as the fragment's root, so id lookups stay
        // inside this tab; this depends on the layout's nesting.
        return (View) activity.findViewById(R.id.wifi_view_pager).getParent().getParent();
    }

    private String text(View root, int id) {
        // On a list, the first view with the id found depth-first answers, which for the Wi-Fi
        // list is the header row.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static LineData chartData(View chart) {
        try {
            // The data is read from LineChart's declared field currentData, and any reflective
            // failure becomes an AssertionError so the test fails with the cause.
            Field data = LineChart.class.getDeclaredField("currentData");
            data.setAccessible(true);
            return (LineData) data.get(chart);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int drawable(ImageView image) {
        // The shadow remembers which resource id the drawable came from, so lock icons are
        // compared by id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wifiInfoPageListsTheNearbyNetworksAndFollowsTheScans() throws Exception {
        openWifiTab();
        ListView list = (ListView) activity.findViewById(R.id.wifi_listview);
        // The header describes the connected network on channel 6 (2437 MHz); the default scan
        // counts 3 networks on 2.4 GHz and 2 on 5 GHz, 5 in all.
        assertEquals("Home", text(list, R.id.wifi_ssid));
        assertEquals("信道：6", text(list, R.id.wifi_channel));
        assertEquals("dBm：-45", text(list, R.id.wifi_intensity));
        assertEquals("3", text(list, R.id.wifi_2_4g));
        assertEquals("2", text(list, R.id.wifi_5g));
        assertEquals("5", text(list, R.id.wifi_total));
        // the header chart gains a point each scan pass once the page is built
        AppHost.runUntil(() -> chartData(list.findViewById(R.id.singal_chart)).getDataSets().get(0).getEntryCount() > 0, 3000);
        // the four other networks, each with its channel, dBm, lock and signal chart
        assertEquals(5, list.getAdapter().getCount());
        // Rows 2 and 4 are an open network on channel 11 and a locked one on channel 36, a 5 GHz
        // channel; row 4's chart must already hold at least two points.
        View cafe = list.getAdapter().getView(2, null, list);
        assertEquals("Cafe", text(cafe, R.id.wifi_ssid));
        assertEquals("信道： 11", text(cafe, R.id.wifi_network_speed));
        assertEquals("dBm: -75", text(cafe, R.id.wifi_intensity));
        assertEquals(R.drawable.wifi_nolock, drawable((ImageView) cafe.findViewById(R.id.wifi_encrypt_mode)));
        View lab = list.getAdapter().getView(4, null, list);
        assertEquals("信道： 36", text(lab, R.id.wifi_network_speed));
        assertEquals(R.drawable.wifi_lock, drawable((ImageView) lab.findViewById(R.id.wifi_encrypt_mode)));
        assertTrue(chartData(lab.findViewById(R.id.singal_chart)).getDataSets().get(0).getEntryCount() > 1);

        // With six networks and 2500 ms of app time, the counts become 6 in total and 4 on 2.4
        // GHz, and Library appears at position 5.
        scanSixthNetwork();
        AppHost.run(2500);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Library", text(list.getAdapter().getView(5, null, list), R.id.wifi_ssid));
        assertEquals("4", text(list, R.id.wifi_2_4g));
        assertEquals("6", text(list, R.id.wifi_total));
    }

    /** A new scan: the default networks and a sixth one on 2.4 GHz. */
    private static void scanSixthNetwork() {
        // The default scan is filled with the connected network's SSID, BSSID, frequency and
        // level. Library is appended in the same SSID|BSSID|MHz|dBm|capabilities form after a ';',
        // and 2472 MHz is channel 13 on 2.4 GHz.
        System.setProperty("phone.scan", String.format(SimulatedPhone.DEFAULT_SCAN, "Home", "14:cf:92:12:34:56", "2437", "-45")
                + ";Library|00:0c:42:01:02:03|2472|-80|[WPA2-PSK-CCMP][ESS]");
        // Calling setUp again makes the simulated phone take up the new phone.scan value.
        SimulatedPhone.setUp();
    }

    @Test
    public void channelRadarDrawsOneCurvePerNetworkOfTheChosenBand() throws Exception {
        openWifiTab();
        AppHost.run(2000);
        scanSixthNetwork();
        View tab = wifiTab();
        tab.findViewById(R.id.channel_radar).performClick();
        AppHost.run(3500);
        assertTrue(tab.findViewById(R.id.channel_radar).isSelected());
        View chart = tab.findViewById(R.id.lineChart1);
        // Four curves for the 2.4 GHz networks of the six-network scan, the default three plus
        // Library. textView3 narrows the chart to the 2 on 5 GHz, and textView2 brings back the 4.
        assertEquals(4, chartData(chart).getDataSetCount());
        assertEquals("4", text(tab, R.id.TextView05));
        assertEquals("2", text(tab, R.id.TextView04));
        tab.findViewById(R.id.textView3).performClick();
        assertEquals(2, chartData(chart).getDataSetCount());
        tab.findViewById(R.id.textView2).performClick();
        assertEquals(4, chartData(chart).getDataSetCount());
    }

    @Test
    public void myWifiPageShowsTheConnectionAndTheRoutersMaker() throws Exception {
        // The manufacturer map may still be null at the start; polling up to 20 s lets the page
        // look up the router's maker. On timeout the loop just ends, and the manufacturer
        // assertion decides.
        long deadline = System.currentTimeMillis() + 20000;
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        while (app.getManufacturerMap() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        openWifiTab();
        View tab = wifiTab();
        tab.findViewById(R.id.my_wifi_info).performClick();
        AppHost.run(2500);
        assertEquals("Home", text(tab, R.id.current_network_1));
        assertEquals("网速：72Mbps", text(tab, R.id.network_speed));
        assertEquals("IP：127.0.0.1", text(tab, R.id.ip));
        assertEquals("127.0.0.1", text(tab, R.id.gateway));
        assertEquals("127.0.0.1", text(tab, R.id.dns1));
        assertEquals("6", text(tab, R.id.channel2));
        assertEquals("TP-LINK TECHNOLOGIES CO.,LTD.", text(tab, R.id.manufacturer));
        assertTrue(chartData(tab.findViewById(R.id.chart1)).getDataSets().get(0).getEntryCount() > 0);
        tab.findViewById(R.id.wifi_stability_test_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WiFiStabilityTest.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void channelCheckPageMarksTheCurrentAndTheBestChannel() throws Exception {
        openWifiTab();
        View tab = wifiTab();
        tab.findViewById(R.id.channel_check).performClick();
        AppHost.run(500);
        ListView list = (ListView) tab.findViewById(R.id.channel_listview);
        // For the default scan the current channel reads 06 and the best reads 09. Of the 14 rows,
        // position 6 shows its current marker (textView2) and position 9 its best marker
        // (textView1).
        assertEquals("06", text(list, R.id.TextView02));
        assertEquals("09", text(list, R.id.TextView03));
        assertEquals(14, list.getAdapter().getCount());
        View six = list.getAdapter().getView(6, null, list);
        assertEquals("信道06", text(six, R.id.TextView01));
        assertEquals(View.VISIBLE, six.findViewById(R.id.textView2).getVisibility());
        View nine = list.getAdapter().getView(9, null, list);
        assertEquals(View.VISIBLE, nine.findViewById(R.id.textView1).getVisibility());
    }

    /** Where the tab cursor's animation leaves it, in pixels from the first tab. */
    private static float cursorOffset(View cursor) {
        Animation animation = cursor.getAnimation();
        Transformation transformation = new Transformation();
        // The sizes passed in do not matter for a translation; starting the animation at 0 and
        // sampling it at 10000 ms gives the state the tests take as its end, and MTRANS_X is the
        // horizontal shift.
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        animation.getTransformation(10000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void cursorFollowsThePageAndTheNoWifiHintShowsWhenWifiIsOff() throws Exception {
        openWifiTab();
        View tab = wifiTab();
        // Four tabs share the width, so each step is widthPixels / 4 in integer division.
        // channel_check is the fourth tab at 3 steps and my_wifi_info the third at 2; a 320 px
        // screen gives offsets of 240 and 160.
        float step = activity.getResources().getDisplayMetrics().widthPixels / 4;
        tab.findViewById(R.id.channel_check).performClick();
        assertTrue(tab.findViewById(R.id.channel_check).isSelected());
        assertEquals(3 * step, cursorOffset(tab.findViewById(R.id.wifi_cursor)), 0.5f);
        tab.findViewById(R.id.my_wifi_info).performClick();
        assertTrue(!tab.findViewById(R.id.channel_check).isSelected());
        assertEquals(2 * step, cursorOffset(tab.findViewById(R.id.wifi_cursor)), 0.5f);

        View hint = tab.findViewById(R.id.no_wifi_layout);
        assertEquals(View.GONE, hint.getVisibility());
        // Turning Wi-Fi off shows the hint within 500 ms, its button asks the system to pick a
        // network, and turning Wi-Fi back on hides it.
        SimulatedPhone.switchWifi(false);
        AppHost.run(500);
        assertEquals(View.VISIBLE, hint.getVisibility());
        tab.findViewById(R.id.connect_wifi).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
        SimulatedPhone.switchWifi(true);
        AppHost.run(500);
        assertEquals(View.GONE, hint.getVisibility());
    }

    /** Lets the app run until the text of the view shows a ping reading, for at most 20 s. */
    private static String reading(TextView row) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // Returns whatever text the row has at the deadline, so a timeout shows up in the caller's
        // assertion rather than here.
        while (!row.getText().toString().startsWith("WLAN") && System.currentTimeMillis() < deadline) {
            AppHost.run(100);
        }
        return row.getText().toString();
    }

    @Test
    public void stabilityTestPingsTheGatewayAndShowsHowMuchTheRoundTripVaries() throws Exception {
        System.setProperty("ping.path", "/usr/bin/ping");
        WiFiStabilityTest test = Robolectric.buildActivity(WiFiStabilityTest.class).setup().get();
        assertEquals("SSID：Home", ((TextView) test.findViewById(R.id.wifi_stability_ssid)).getText().toString());
        Button start = (Button) test.findViewById(R.id.wifi_stability_start_test_btn);
        start.performClick();
        assertEquals("关闭", start.getText().toString());
        // A reading pairs the simulated -45 dBm signal with a decimal time value.
        assertTrue(reading((TextView) test.findViewById(R.id.TextView01)).matches("WLAN quality\\(DHCP\\):-45,Times:\\d+\\.\\d+"));
        // loopback round trips hardly vary: the slider sits near the "good" end, 500 px minus the spread
        int margin = ((FrameLayout.LayoutParams) test.findViewById(R.id.wifi_stability_test_slider).getLayoutParams()).leftMargin;
        assertTrue(String.valueOf(margin), margin > 480 && margin <= 502);
        // A second click stops the test, puts the start label back and shows TextView04.
        start.performClick();
        assertEquals("开始测试", start.getText().toString());
        assertEquals(View.VISIBLE, test.findViewById(R.id.TextView04).getVisibility());
    }

    @Test
    public void stabilityTestRestartedPairsTheRoundTripsWithTheSignalOfTheNewRun() throws Exception {
        System.setProperty("ping.path", "/usr/bin/ping");
        WiFiStabilityTest test = Robolectric.buildActivity(WiFiStabilityTest.class).setup().get();
        Button start = (Button) test.findViewById(R.id.wifi_stability_start_test_btn);
        TextView first = (TextView) test.findViewById(R.id.TextView01);
        start.performClick();
        assertTrue(reading(first).contains(":-45,"));
        // A new rssi and setUp change the signal, and 1500 ms let the app pick it up before the
        // test is restarted.
        System.setProperty("phone.rssi", "-60");
        SimulatedPhone.setUp();
        AppHost.run(1500);
        start.performClick();
        // Clearing the row makes reading() wait for a fresh line, which must carry -60 and not the
        // first run's -45; the last click stops the second run.
        first.setText("");
        start.performClick();
        assertTrue(reading(first), first.getText().toString().contains(":-60,"));
        start.performClick();
    }

    @Test
    public void wifiInfoPageFollowsTheScansAgainAfterAnotherPageWasShown() throws Exception {
        openWifiTab();
        View tab = wifiTab();
        // The info page is left for My Wi-Fi and reopened, and it must still follow the new scan
        // up to 6 networks.
        tab.findViewById(R.id.my_wifi_info).performClick();
        AppHost.run(500);
        tab.findViewById(R.id.wifi_info).performClick();
        AppHost.run(500);
        scanSixthNetwork();
        AppHost.run(2500);
        ListView list = (ListView) tab.findViewById(R.id.wifi_listview);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void bandCountsIncludeTheConnectedNetworkScannedLast() throws Exception {
        // The connected network comes last in the scan; both are on 2.4 GHz (2412 and 2437 MHz),
        // so the counts read 2 and 2 only if that last entry is included.
        System.setProperty("phone.scan", "Office|c8:3a:35:10:20:30|2412|-62|[ESS];Home|14:cf:92:12:34:56|2437|-45|[ESS]");
        SimulatedPhone.setUp();
        openWifiTab();
        AppHost.run(1000);
        ListView list = (ListView) activity.findViewById(R.id.wifi_listview);
        assertEquals("2", text(list, R.id.wifi_2_4g));
        assertEquals("2", text(list, R.id.wifi_total));
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void tappingThe24GhzTabStopsTheCollectorItReplaces() throws Exception {
        openWifiTab();
        View tab = wifiTab();
        tab.findViewById(R.id.channel_radar).performClick();
        AppHost.run(500);
        // Item 1 of the pager adapter is read as the radar fragment, to reach its private
        // networkInfo.
        Object radar = ((FragmentPagerAdapter) ((ViewPager) tab.findViewById(R.id.wifi_view_pager)).getAdapter()).getItem(1);
        Object old = field(radar, ChannelRadarFragment.class, "networkInfo");
        // Tapping the 2.4 GHz tab must swap in a new collector, and the old collector's handler
        // must no longer hold its refreshTask.
        tab.findViewById(R.id.textView2).performClick();
        assertTrue(old != field(radar, ChannelRadarFragment.class, "networkInfo"));
        Handler handler = (Handler) field(old, WifiInfoCollector.class, "handler");
        assertFalse(handler.hasCallbacks((Runnable) field(old, WifiInfoCollector.class, "refreshTask")));
    }

    @Test
    public void channelRadarShowsTheLatestScanWhenTheScanIsRefused() throws Exception {
        // With startScan refused, the radar must still draw from the latest results: 2 curves on 5
        // GHz and 5 shown in TextView03.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setStartScanSucceeds(false);
        openWifiTab();
        View tab = wifiTab();
        tab.findViewById(R.id.channel_radar).performClick();
        AppHost.run(500);
        tab.findViewById(R.id.textView3).performClick();
        assertEquals(2, chartData(tab.findViewById(R.id.lineChart1)).getDataSetCount());
        assertEquals("5", text(tab, R.id.TextView03));
    }

    @Test
    public void channelBarGivenMoreCellsLightsThemAll() {
        ChannelCheckBar bar = new ChannelCheckBar(RuntimeEnvironment.getApplication());
        // Growing the cell count from 10 to 36 must leave 36 children, and a progress of 100 must
        // give even the last cell the chosen resource.
        bar.setItemSize(6, 15);
        bar.setPicNum(10);
        bar.setPicNum(36);
        bar.setResource(R.drawable.channel_best);
        bar.setProgress(100);
        assertEquals(36, bar.getChildCount());
        assertEquals(R.drawable.channel_best, drawable((ImageView) bar.getChildAt(35)));
    }
}
