/*
 * Drives each screen of the hardware-test chain on Robolectric, one per test, against a
 * CloudService started fresh for every test in a temporary folder. The app is configured through
 * system properties: api.base.url points it at that cloud, ping.path at a wrapper script, and
 * phone.rssi at the signal that SimulatedPhone.setUp reports. AppState is static and shared with
 * the app, so setUp resets it and fills in what earlier screens would leave. idle is the one pump
 * everything rests on: each 100 ms of phone time it runs pending services, sleeps in real time for
 * the app's own threads, then runs due main-looper tasks one by one. waitUntil and
 * waitForNextActivity repeat idle, the first against a real-time deadline, the second against a
 * budget of phone time.
 */
package cool.pang.running_router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import cool.dong.router.R;
import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.bgService.PingTestService;
import cool.pang.running_router.bgService.QueryHardwareService;
import cool.pang.running_router.cloud.RequestMsg;
import cool.pang.running_router.cloud.RouterInfo;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.widget.RankProgressBar;
import standin.cloud.CloudService;
import standin.host.ServiceHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;
import android.view.KeyEvent;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import org.robolectric.annotation.GraphicsMode;
import cool.pang.running_router.widget.MemoryBar;
import cool.pang.running_router.widget.MyScrollView;

/** The hardware-test chain, one screen a test, on the simulated phone with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HardwareChainJobTest {

    /**
     * JUnit deletes this folder after each test, taking the cloud's files and the ping script with
     * it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudService cloud;

    @Before
    public void setUp() throws Exception {
        // A new cloud per test, so no test sees requests or data another one left.
        cloud = CloudService.start(0, tmp.newFolder("cloud"));
        // Set before any screen or service starts, so every request the app makes goes to this
        // cloud; tearDown puts the old value back.
        System.setProperty("api.base.url", cloud.getBaseUrl());
        // The machine's ping, five packets a second, so that the screens' rounds of 5 and 10 pings
        // to the gateway (127.0.0.1) take a second or two.
        File ping = tmp.newFile("ping");
        // "$@" passes the app's own ping arguments through unchanged, and exec hands the app
        // ping's real output and exit status.
        Files.write(ping.toPath(), "#!/bin/sh\nexec /usr/bin/ping -i 0.2 \"$@\"\n".getBytes(StandardCharsets.UTF_8));
        // setExecutable reports false when the permission could not be changed; failing here is
        // clearer than a ping that silently never runs.
        assertTrue(ping.setExecutable(true));
        System.setProperty("ping.path", ping.getPath());
        // Reads the properties set so far; tests that change phone.rssi call it again for the new
        // value to take effect.
        SimulatedPhone.setUp();
        // AppState outlives a test in the same JVM, so it is reset before the fields below are
        // set.
        AppState.reset();
        // What the start tab leaves behind when the router answered SSDP
        AppState.identifyState = 1;
        AppState.routerDescription = "Tenda AC6 V15.03";
    }

    @After
    public void tearDown() {
        // Services stop first, so none of them is still calling the cloud when it goes away.
        ServiceHost.stopAll();
        cloud.stop();
        Settings.restore("api.base.url");
        Settings.restore("ping.path");
        // Only the tests that set a signal need it cleared, and clearing an unset property does no
        // harm.
        System.clearProperty("phone.rssi");
    }

    @Test
    public void hardwareTestShowsTheCloudsHardwareThenGuidesTheUser() throws Exception {
        // setup() also makes the screen visible and idles the looper, which this screen survives,
        // unlike those opened with start().
        Activity activity = Robolectric.buildActivity(HardwareTestActivity.class).setup().get();
        // Runs the services the screen started as it came up, so the hardware query reaches the
        // cloud.
        ServiceHost.runServices();
        // the cloud answers QueryHardwareService before the bar ends its first step
        long deadline = System.currentTimeMillis() + 10000;
        // Polled in real time without pumping the looper, to give the cloud its answer before the
        // bar starts moving; after 10 s the test goes on and the assertions below fail instead.
        while (AppState.cpuMhz == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // the bar is 400 to 1600 steps long, picked at random, and runs about 40 steps a second here
        Intent next = waitForNextActivity(activity, 60000, 2);
        assertEquals("4/4", text(activity, R.id.test_item_step));
        assertEquals("无线传输速率为：1167 Mbps", text(activity, R.id.test_hard_show));
        assertEquals(GuideUserMoveActivity.class.getName(), next.getComponent().getClassName());
        // The hardware screen leaves this service running for the screens after it.
        assertTrue(ServiceHost.isRunning(DetectionDataService.class));
    }

    @Test
    public void guideUserMoveFollowsTheSignalUntilTheRouterIsNear() throws Exception {
        System.setProperty("phone.rssi", "-60");
        // Called again so the phone reports the new signal of -60.
        SimulatedPhone.setUp();
        // the arrows' out and in animations start each other for as long as the screen lives
        Activity activity = start(GuideUserMoveActivity.class);
        // Two real ms per 100 ms step is enough for the arrow animations and the signal check to
        // run.
        idle(1000, 2);
        assertEquals("请您再往路由器靠近一点", text(activity, R.id.tip2));
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // At -60 the screen only asks the user to come closer and does not vibrate.
        assertFalse(vibrator.isVibrating());

        System.setProperty("phone.rssi", "-42");
        SimulatedPhone.setUp();
        idle(1000, 2);
        // At -42 the screen vibrates with a repeating pattern of 500 ms on, 500 ms off.
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[]{500, 500}, vibrator.getPattern());

        System.setProperty("phone.rssi", "-35");
        SimulatedPhone.setUp();
        Intent next = waitForNextActivity(activity, 2000, 2);
        assertEquals(StayHereTestActivity.class.getName(), next.getComponent().getClassName());
        // Once -35 is reached, the last vibration asked for is a single one of 2000 ms.
        assertEquals(2000, vibrator.getMilliseconds());
        assertTrue(ServiceHost.isRunning(PingTestService.class));
    }

    @Test
    public void stayHereWaitsTenSecondsThenStartsTheBackToBackTest() throws Exception {
        // Started as the hardware screen leaves it, so the test can check that this screen stops
        // it.
        app.startService(new Intent(app, DetectionDataService.class));
        ServiceHost.runServices();
        // Phone time, which idle advances; it is compared with the 10 s wait at the end.
        long start = SystemClock.uptimeMillis();
        Activity activity = Robolectric.buildActivity(StayHereTestActivity.class).setup().get();
        Intent next = waitForNextActivity(activity, 15000, 2);
        assertEquals(BackToBackActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - start >= 10000);
        // The stay screen stops the detection service before moving on.
        assertFalse(ServiceHost.isRunning(DetectionDataService.class));
    }

    @Test
    public void backToBackWaitsForTheSignalWindowThenPingsTheGateway() throws Exception {
        System.setProperty("phone.rssi", "-50");
        // At -50 the phone is outside the signal window the screen waits for.
        SimulatedPhone.setUp();
        // its balls pulse for ever
        Activity activity = start(BackToBackActivity.class);
        // the screen's scan thread sleeps in real time: the looper keeps pace with it here
        waitUntil(() -> text(activity, R.id.TextView01).equals("请您往路由器靠近一点"), 6000, 100);

        System.setProperty("phone.rssi", "-35");
        SimulatedPhone.setUp();
        // Once the signal reaches -35 the screen starts its pings and its text changes.
        waitUntil(() -> text(activity, R.id.TextView01).startsWith("评估中"), 3000, 100);
        // Fifty real ms per 100 ms step gives the ping processes real time: 15000 ms is 150 steps,
        // at least 7.5 s of real time.
        Intent next = waitForNextActivity(activity, 15000, 50);
        assertEquals(LostPacketsTestActivity.class.getName(), next.getComponent().getClassName());
        // three rounds of pings without loss
        assertEquals(300, AppState.retryCount);
    }

    @Test
    public void lostPacketsScoresThePingServicesDelayAndSubmitsIt() throws Exception {
        // The score below reads the hardware data that this query stores in currentRouter.
        queryHardware();
        RouterInfo hardware = AppState.currentRouter;
        // Registered before the service starts, so the first report is counted too.
        int[] reports = countDelayPingReports();
        app.startService(new Intent(app, PingTestService.class));
        ServiceHost.runServices();
        Activity activity = start(LostPacketsTestActivity.class);
        // rankTotal turns non-zero only once the screen has scored, so its time marks the start of
        // the 20 s the screen must stay.
        waitUntil(() -> AppState.rankTotal != 0, 15000, 20);
        long scored = SystemClock.uptimeMillis();

        // Same formula as the screen: avgDelayMs of 8 has a cube root of 2, giving 1000 - 60 =
        // 940; the floor of 50 applies once 30 times the cube root passes 950, near 31750 ms.
        int delayScore = Math.max(50, (int) (1000 - 30 * Math.pow(AppState.avgDelayMs, 1.0 / 3.0)));
        // The packet-loss part is then added truncated to an int, e.g. 590.7 adds 590.
        assertTrue(AppState.packetLoss >= 50 && AppState.packetLoss <= 600);
        assertEquals(delayScore + (int) (float) AppState.packetLoss, AppState.networkScore);
        assertEquals(hardware.getFunctionScore() + hardware.getHardwareScore() + hardware.getLocalTestScore(), AppState.hardwareScore);
        assertEquals(AppState.networkScore + AppState.hardwareScore, AppState.rankTotal);
        // QuerySoftwareService sends the score; the cloud's answer replaces the router's data
        waitUntil(() -> AppState.currentRouter != hardware, 5000, 20);

        Intent next = waitForNextActivity(activity, 30000, 2);
        assertEquals(FinalResultActivity.class.getName(), next.getComponent().getClassName());
        long took = SystemClock.uptimeMillis() - scored;
        // Twenty seconds after scoring, at the earliest, the screen moves on.
        assertTrue("left after " + took + " ms", took >= 20000);
        // one report every 2 s
        assertTrue(reports[0] + " reports in " + took + " ms", reports[0] <= took / 2000 + 1);
    }

    @Test
    public void finalResultShowsTheReportAndSavesItsSharePicture() throws Exception {
        // Fills the CPU, clock, memory, flash and speed rows from the cloud's answer.
        queryHardware();
        AppState.testedBssid = "14:cf:92:12:34:56";
        // Gives the 940 on screen: 1000 - 30 × cbrt(8) = 940.
        AppState.avgDelayMs = 8;
        // Shown as Float.toString writes it, "590.0".
        AppState.packetLoss = 590f;
        AppState.rankTotal = 3500;
        Activity activity = Robolectric.buildActivity(FinalResultActivity.class).setup().get();
        idle(1000, 2);
        assertEquals("3500", text(activity, R.id.textView1));
        assertEquals("RTL8197F", text(activity, R.id.cpu));
        assertEquals("1000MHz", text(activity, R.id.cpuclock));
        assertEquals("64MB", text(activity, R.id.memory));
        assertEquals("8MB", text(activity, R.id.flash));
        assertEquals("1167Mbps", text(activity, R.id.speed));
        assertEquals("940", text(activity, R.id.delay_time));
        assertEquals("590.0", text(activity, R.id.share));
        assertEquals("懂路由绝对没有挡你信号>_<", text(activity, R.id.descript));
        // One row per feature id, so the layout grows with the list rather than having a fixed
        // count.
        assertEquals(AppState.featureIds.size(), ((ViewGroup) activity.findViewById(R.id.extras_layout)).getChildCount());

        activity.findViewById(R.id.see_router_rank_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouterCompareActivity.class.getName(), next.getComponent().getClassName());
        // The share picture is saved in the background; 3.5 s of phone time lets it finish.
        idle(3500, 2);
        assertTrue(AppState.shareImageSaved);
        // BitmapFactory returns null for data it cannot decode, so this checks for a readable
        // image, not just a file.
        assertNotNull(picture(new File(Environment.getExternalStorageDirectory(), "LuXiaoPang/share.jpg")));
    }

    @Test
    public void routerCompareRanksTheRouterAmongTheCloudsAndSharesThePicture() throws Exception {
        queryHardware();
        AppState.testedBssid = "14:cf:92:12:34:56";
        AppState.networkScore = 1500;
        // Built the way the result screen would score, so the router's place in the list is its
        // real one.
        AppState.hardwareScore = AppState.currentRouter.getFunctionScore() + AppState.currentRouter.getHardwareScore();
        AppState.rankTotal = AppState.networkScore + AppState.hardwareScore;
        Activity result = Robolectric.buildActivity(FinalResultActivity.class).setup().get();
        result.findViewById(R.id.see_router_rank_btn).performClick();
        // Opened with the intent the result screen sent, so the compare screen gets the same
        // extras it would in the app.
        Activity activity = Robolectric.buildActivity(RouterCompareActivity.class, shadowOf(result).getNextStartedActivity()).setup().get();
        idle(500, 2);

        // the user's router between routers ranked above and below it
        ListView list = (ListView) activity.findViewById(R.id.rank_listview);
        // The row for the user's own router carries a "self" key; the loop stops at the first such
        // row.
        int mine = 0;
        while (!((ContentValues) list.getAdapter().getItem(mine)).containsKey("self")) {
            mine++;
        }
        // Strictly inside the list: at least one router ranks above it and one below.
        assertTrue(mine > 0 && mine < list.getAdapter().getCount() - 1);
        RankProgressBar self = (RankProgressBar) list.getAdapter().getView(mine, null, list).findViewById(R.id.router_score);
        assertEquals(AppState.routerDescription, self.getRankName());
        assertEquals(AppState.rankTotal, self.getScore());

        activity.findViewById(R.id.share_btn).performClick();
        // Sharing shows a chooser wrapping the send intent; 20 real ms per step lets the picture
        // be written first.
        Intent chooser = waitForNextActivity(activity, 8000, 20);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The compare screen shares its own picture, share2.jpg, not the result screen's.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "LuXiaoPang/share2.jpg").getPath(), picture.getPath());
        assertNotNull(picture(new File(picture.getPath())));
    }

    // ---- the phone's part: services, the main looper, the next screen ----

    /**
     * Lets the main looper run millis of the phone's time in steps of 100 ms, sleeping realMillis
     * each step for the app's own threads. Task by task: Robolectric moves the clock on each frame
     * of a view animation, so within one idle a screen's endless animation would never end.
     */
    private void idle(long millis, long realMillis) throws Exception {
        // Robolectric's paused looper, which runs tasks only when told to, lets the test hand out
        // time task by task.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Rounds up to whole 100 ms steps: 250 ms runs three steps.
        for (long done = 0; done < millis; done += 100) {
            // Starts or continues services the last step's tasks asked for.
            ServiceHost.runServices();
            // Real time for the app's threads, such as pings and scans, which do not follow the
            // phone's clock.
            Thread.sleep(realMillis);
            // The window's end is fixed before running tasks, so tasks posted during it run only
            // if they are already due by then.
            long end = SystemClock.uptimeMillis() + 100;
            // A zero time means nothing is queued; tasks past the window stay for the next step.
            while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
                looper.runOneTask();
            }
            // Tasks may leave the clock short of the window's end; it is moved up so each step
            // takes 100 ms, and it is never moved back if a task went past.
            if (SystemClock.uptimeMillis() < end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
            }
        }
        // Catches services started by the last step's tasks.
        ServiceHost.runServices();
    }

    /** Starts a screen whose animations never end, without the looper idling ActivityController.visible() does. */
    private static <T extends Activity> T start(Class<T> screen) {
        // Runs the lifecycle up to postResume only; visible() would idle the looper until empty
        // and never return on an endless animation.
        return Robolectric.buildActivity(screen).create().start().postCreate(null).resume().postResume().get();
    }

    /** What the start tab does once the router is known: QueryHardwareService asks the cloud. */
    private void queryHardware() throws Exception {
        app.startService(new Intent(app, QueryHardwareService.class));
        ServiceHost.runServices();
        // cpuMhz becomes non-zero once the cloud has answered.
        waitUntil(() -> AppState.cpuMhz != 0, 10000, 20);
    }

    private void waitUntil(BooleanSupplier condition, long realMillis, long realPerStep) throws Exception {
        // The deadline is real time, so how much phone time passes before it depends on how fast
        // each step runs.
        long deadline = System.currentTimeMillis() + realMillis;
        // Checked before each step, so a condition already true returns without any idling.
        while (!condition.getAsBoolean()) {
            // Fails with the budget in its message as soon as a step ends past the deadline.
            assertTrue("waited " + realMillis + " ms", System.currentTimeMillis() < deadline);
            idle(100, realPerStep);
        }
    }

    private Intent waitForNextActivity(Activity activity, long millis, long realMillis) throws Exception {
        // millis is phone time, spent in steps of 100 ms.
        for (long done = 0; done < millis; done += 100) {
            // Robolectric removes the intent it returns, so a later check starts from the next
            // one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(100, realMillis);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started no screen in " + millis + " ms");
    }

    private static Bitmap picture(File file) throws Exception {
        // The stream is closed even if decoding throws.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static String text(Activity activity, int id) {
        // Fails with an exception if the view is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Counts the ping service's DelayPingFinish reports from now on. */
    private int[] countDelayPingReports() {
        // One-element array so the anonymous receiver can count into a variable the caller keeps.
        int[] reports = {0};
        // Registered on the application, so it keeps counting across screens for the rest of the
        // test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports[0]++;
            }
        }, new IntentFilter("DelayPingFinish"));
        return reports;
    }

    @Test
    public void pingServiceReportsItsOwnRoundsUntilItIsStopped() throws Exception {
        int[] reports = countDelayPingReports();
        app.startService(new Intent(app, PingTestService.class));
        // Services are started by the runServices inside idle; 20 real ms per step gives the pings
        // their time.
        waitUntil(() -> reports[0] > 0, 15000, 20);
        // three rounds of 10 pings, each round's samples kept once; the signal stayed the same
        assertEquals(30, AppState.rttSamples.size());
        // A zero offset means the signal did not change between rounds.
        assertEquals(0f, AppState.offset, 0f);

        app.stopService(new Intent(app, PingTestService.class));
        // One step for the stop to take effect; the count is read after it.
        idle(100, 2);
        int sent = reports[0];
        // Six seconds is three report intervals of 2 s, none of which may report.
        idle(6000, 2);
        assertEquals(sent, reports[0]);
    }

    @Test
    public void backToBackMovesOnWhenThePingCannotRun() throws Exception {
        // A ping that cannot start; at -35 the screen begins pinging at once and must still move
        // on.
        System.setProperty("ping.path", "/nonexistent/ping");
        System.setProperty("phone.rssi", "-35");
        SimulatedPhone.setUp();
        Activity activity = start(BackToBackActivity.class);
        Intent next = waitForNextActivity(activity, 15000, 50);
        assertEquals(LostPacketsTestActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void hardwareQuerySendsEveryPingSample() throws Exception {
        // Two samples in place before the query; the query must send both.
        AppState.rttSamples.put("0", "1.5");
        AppState.rttSamples.put("1", "2.5");
        queryHardware();
        // Reads the requests the cloud kept, by field name; the last one is this query's.
        List<RequestMsg.RouterScoreAsk> asks = ReflectionHelpers.getField(cloud, "asks");
        Map<String, String> exts = new HashMap<>();
        // Keys and values arrive as byte strings and are compared as UTF-8 text.
        for (RequestMsg.StringPair pair : asks.get(asks.size() - 1).getExtsList()) {
            exts.put(pair.getKey().toStringUtf8(), pair.getValue().toStringUtf8());
        }
        // Map equality: the same keys with the same values and nothing extra.
        assertEquals(AppState.rttSamples, exts);
    }

    @Test
    public void guideUserMoveRunsOneArrowLoopAndStartsNothingOnceLeft() throws Exception {
        // The controller is kept so the test can pause, resume and destroy the screen.
        var guide = Robolectric.buildActivity(GuideUserMoveActivity.class).create().start().postCreate(null).resume().postResume();
        idle(1000, 2);
        // paused, the arrow stands still; resumed, it steps again
        guide.pause();
        // Paused, no frame change is seen in ten checks.
        assertEquals(0, arrowSteps(1000));
        guide.resume();
        assertTrue(arrowSteps(1000) > 0);
        // left before the 10 s fallback: no ping service, no next screen
        guide.pause().stop().destroy();
        // Ten seconds of phone time covers the screen's fallback moment after it was destroyed.
        idle(10000, 1);
        assertEquals(null, shadowOf(guide.get()).getNextStartedActivity());
        assertFalse(ServiceHost.isRunning(PingTestService.class));
    }

    @Test
    public void repeatedMoveAwayWarningsKeepTheArrowLoopGoing() throws Exception {
        // Static and kept across tests, so it is reset before the first warning.
        GuideUserMoveActivity.lastWarningState = 0;
        Activity activity = start(GuideUserMoveActivity.class);
        Intent away = new Intent("CLOSE_WARNING").putExtra("close_warnning", "请您远离路由器一点");
        // The first warning shows frame 4.
        activity.sendBroadcast(away);
        idle(100, 2);
        assertEquals(GuideUserMoveActivity.ARROW_FRAME_4, GuideUserMoveActivity.arrowFrame);
        // After 300 ms the loop has moved off frame 4, so the same warning again must go on to
        // frame 5 rather than stop the loop.
        idle(300, 2); // the loop shows frame 4 and moves on
        activity.sendBroadcast(away);
        idle(100, 2);
        assertEquals(GuideUserMoveActivity.ARROW_FRAME_5, GuideUserMoveActivity.arrowFrame);
    }

    @Test
    public void stayHereLeftBeforeTenSecondsStartsNothing() throws Exception {
        var stay = Robolectric.buildActivity(StayHereTestActivity.class).setup();
        // Three seconds in, well before the screen's 10 s.
        idle(3000, 1);
        stay.pause().stop().destroy();
        // Ten more seconds take the screen well past its 10 s mark.
        idle(10000, 1);
        assertEquals(null, shadowOf(stay.get()).getNextStartedActivity());
    }

    @Test
    public void backToBackShowsItsFirstStepAndPulsesEveryBall() throws Exception {
        System.setProperty("phone.rssi", "-35");
        SimulatedPhone.setUp();
        // Run only to postResume, because the balls pulse for ever.
        var screen = Robolectric.buildActivity(BackToBackActivity.class).create().start().postCreate(null).resume().postResume();
        Activity activity = screen.get();
        waitUntil(() -> text(activity, R.id.TextView01).startsWith("评估中"), 6000, 100);
        assertEquals("评估中，请稍等 1/4", text(activity, R.id.TextView01));
        // the fourth group takes the balls the first three left out: 3, 7, 11, ...
        waitUntil(() -> activity.findViewById(3007).getAnimation() != null, 3000, 100);
        // Ends the endless animations before the test finishes.
        screen.pause().stop().destroy();
    }

    @Test
    public void backToBackLeftBeforeItsTimeoutPingsNothing() throws Exception {
        System.setProperty("phone.rssi", "-50");
        SimulatedPhone.setUp();
        var screen = Robolectric.buildActivity(BackToBackActivity.class).create().start().postCreate(null).resume().postResume();
        idle(1000, 2);
        screen.pause().stop().destroy();
        // past the 20 s timeout, with the time its three rounds of pings would take
        idle(20000, 1);
        idle(5000, 100);
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void lostPacketsPulsesEveryBallAndStartsNothingOnceLeft() throws Exception {
        var screen = Robolectric.buildActivity(LostPacketsTestActivity.class).create().start().postCreate(null).resume().postResume();
        Activity activity = screen.get();
        // A delay report like the ping service's, so the screen starts its pulsing.
        activity.sendBroadcast(new Intent("DelayPingFinish").putExtra("delayTimeAvg", 1.5f));
        waitUntil(() -> activity.findViewById(3007).getAnimation() != null, 5000, 100);
        screen.pause().stop().destroy();
        // 25 s is past the screen's 20 s stay, with time to spare.
        idle(25000, 1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** How often the guide's arrow changed frame in millis, looked at every 100 ms. */
    private int arrowSteps(long millis) throws Exception {
        // Counts at most one change per 100 ms look, so 1000 ms gives at most 10.
        int steps = 0;
        for (long done = 0; done < millis; done += 100) {
            int frame = GuideUserMoveActivity.arrowFrame;
            idle(100, 2);
            steps += GuideUserMoveActivity.arrowFrame != frame ? 1 : 0;
        }
        return steps;
    }

    @Test
    public void hardwareTestLeftBeforeTheBarFillsStartsNothingLater() throws Exception {
        queryHardware();
        // The hardware query came first, so the bar could finish only by running out its steps.
        ActivityController<HardwareTestActivity> controller = Robolectric.buildActivity(HardwareTestActivity.class).setup();
        idle(500, 2);
        controller.pause().stop().destroy();
        // the longest bar, 1600 steps of 10 ms, would have ended by now
        idle(20000, 2);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // The detection service is started only when the screen moves on, so it must not be
        // running.
        assertFalse(ServiceHost.isRunning(DetectionDataService.class));
    }

    @Test
    public void routerCompareShareWithoutTheResultPictureLetsTheUserLeave() throws Exception {
        // the result screen marked its picture saved, but the file is not there
        AppState.shareImageSaved = true;
        // delete returns false when the file is already absent; either way it is gone.
        new File(Environment.getExternalStorageDirectory(), "LuXiaoPang/share.jpg").delete();
        Activity activity = Robolectric.buildActivity(RouterCompareActivity.class).setup().get();
        activity.findViewById(R.id.share_btn).performClick();
        // The click shows a dialog because the picture is missing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(3000, 20);
        // Three seconds later the dialog has closed by itself.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With the dialog gone, back ends the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memoryBarRingsDoNotCoverEachOther() {
        // Native graphics mode makes the canvas draw real pixels.
        MemoryBar bar = new MemoryBar(app); // 5 px rings: outer and inner green, the middle one red
        bar.layout(0, 0, 200, 200);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        // Row 100 is the vertical middle; the three sampled columns fall in different rings.
        assertEquals(0xFF00FF00, drawn.getPixel(3, 100)); // the outer ring's inner half
        assertEquals(0xFFFF0000, drawn.getPixel(7, 100));
        assertEquals(0xFF00FF00, drawn.getPixel(12, 100));
    }

    @Test
    public void scrollViewReportsWhereAFlingStops() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MyScrollView scroll = new MyScrollView(activity);
        View page = new View(activity);
        // A page far taller than the screen, so the fling has room to move.
        page.setMinimumHeight(20000);
        scroll.addView(page);
        activity.setContentView(scroll);
        // Lays the view out before any scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final int[] reported = {-1};
        scroll.setOnScrollListener(y -> reported[0] = y);
        long now = SystemClock.uptimeMillis();
        // A lifted finger, as on the phone before a fling begins.
        scroll.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        scroll.fling(4000); // what the lifted finger starts
        for (int ms = 1; ms <= 5000; ms++) {
            // One ms at a time so each 16 ms frame below lands on time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (ms % 16 == 0) {
                scroll.computeScroll(); // what each 16 ms frame's drawing does on the phone
            }
        }
        assertTrue(scroll.getScrollY() > 0);
        // The listener is told the final position the fling stops at.
        assertEquals(scroll.getScrollY(), reported[0]);
    }
}
