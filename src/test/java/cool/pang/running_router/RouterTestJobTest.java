/*
 * Runs TestRouterActivity end to end against a local cloud service and a simulated TP-LINK router
 * that answers SSDP. It also checks the ping measurement, the background animation and the
 * share-image helpers directly. setUp saves five system properties, starts both servers, points
 * the app at them and resets AppState. tearDown restores each property, stops background services
 * and both servers, and unpauses the Choreographer. Timed UI steps are driven with idle, which
 * advances the looper clock in 100 ms steps. Diagnostics take real time, so they are awaited by
 * polling a private field with real sleeps.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.model.Response;

import cool.dong.router.R;
import cool.pang.running_router.bgService.RouterPingTest;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.net.RouterScoreReq;
import cool.pang.running_router.type.AppState;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.cloud.CloudService;
import standin.host.AppHost;
import standin.host.ServiceHost;
import standin.host.SimulatedPhone;
import standin.router.RouterDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.graphics.Bitmap;
import cool.pang.running_router.util.ShareImageUtils;
import cool.pang.running_router.view.TestRouterBgAnimation;

/** The router test: start button, steps, diagnostics, score and details, reopening, service down. */
@RunWith(RobolectricTestRunner.class)
public class RouterTestJobTest {
    /**
     * These are the keys setUp overwrites; tearDown puts each one back, or clears it.
     */
    private static final String[] SETTINGS = {"api.base.url", "site.hosts", "ping.path", "ssdp.address", "router.port"};
    private final Properties saved = new Properties();
    private CloudService cloud;
    private RouterDevice router;

    @Before
    public void setUp() throws Exception {
        for (String key : SETTINGS) {
            // An absent property is saved as "", and tearDown clears any key whose saved value is
            // empty. A property that was set to "" therefore also ends up cleared.
            saved.setProperty(key, System.getProperty(key, ""));
        }
        cloud = CloudService.start(0, new File("target", "standin-cloud-test"));
        // Passing 0 here, unlike -1, makes the router answer SSDP, and its ssdpPort is used below.
        router = RouterDevice.start("TP-LINK", "TL-WR841N", "1.0", "admin", "admin", 0, 0);
        System.setProperty("api.base.url", cloud.getBaseUrl());
        // site.hosts points at the cloud service, so the site timing reaches one local host; the
        // details are later expected to show 1/1 sites.
        System.setProperty("site.hosts", "127.0.0.1:" + cloud.getPort() + "/");
        System.setProperty("ping.path", "/usr/bin/ping");
        System.setProperty("ssdp.address", "127.0.0.1:" + router.ssdpPort());
        System.setProperty("router.port", String.valueOf(router.httpPort()));
        AppState.reset();
        AppState.testScore = 0;
        AppState.identifiedModel = "";
        AppState.routerScore = null;
        SimulatedPhone.setUp();
        // Frames come with the looper's clock only: the test screen's endless animations would
        // otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        for (String key : SETTINGS) {
            if (saved.getProperty(key).isEmpty()) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, saved.getProperty(key));
            }
        }
        ServiceHost.stopAll();
        cloud.stop();
        router.stop();
        ShadowChoreographer.setPaused(false); // Robolectric keeps it for the next test class
    }

    @Test
    public void startButtonRunsTheTestAndShowsTheScore() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // the start page is built once the first frame has attached the window
        AppHost.runUntil(() -> main.findViewById(R.id.start_test_layout) != null
                && main.findViewById(R.id.start_test_layout).getVisibility() == View.VISIBLE, 20000);
        main.findViewById(R.id.start_btn).performClick();
        // Robolectric records a started activity but does not launch it, so the intent is read
        // here and TestRouterActivity is built from it by hand.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TestRouterActivity.class.getName(), opened.getComponent().getClassName());
        // The home screen is paused and stopped but not destroyed, so it can be restarted later in
        // the test.
        home.pause().stop();

        ActivityController<TestRouterActivity> run = Robolectric.buildActivity(TestRouterActivity.class, opened).setup();
        TestRouterActivity test = run.get();
        // After 7 s of clock the first step label shows; 20 s more, 27 s in all, brings the
        // fourth.
        idle(2000 + 5000);
        assertEquals(View.VISIBLE, test.findViewById(R.id.tv_test_up_1).getVisibility());
        idle(20000);
        assertEquals(View.VISIBLE, test.findViewById(R.id.tv_test_up_4).getVisibility());
        // The timer finishes at 28 s; the pings and site times take real time, as long as on the
        // phone, so the screen's clock stands still until they are done.
        Field diagnostics = TestRouterActivity.class.getDeclaredField("testResult");
        // testResult is private, so it is read by reflection. It stays null until the real-time
        // diagnostics finish.
        diagnostics.setAccessible(true);
        long deadline = System.currentTimeMillis() + 60000;
        while (readField(diagnostics, test) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            // idle runs tasks already due without moving the clock, so results posted from worker
            // threads are handled while screen time stands still.
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle(1500);
        AppHost.runUntil(() -> test.findViewById(R.id.rl_step_two).getVisibility() == View.VISIBLE, 10000);

        String total = ((TextView) test.findViewById(R.id.tv_total_score)).getText().toString();
        assertTrue(AppState.testScore > 0);
        // The total score shown must equal AppState.testScore, and the comment must equal
        // AppState.scoreComment.
        assertEquals(String.valueOf(AppState.testScore), total);
        assertEquals(AppState.scoreComment, ((TextView) test.findViewById(R.id.tv_comment)).getText().toString());
        List<String> details = texts(test.findViewById(R.id.detail_params_list));
        // The model's groups, and the phone's own figures (SimulatedPhone: -45 dBm, 72 Mbps) among the wireless ones.
        assertTrue(details.toString(), details.containsAll(List.of("硬件配置", "无线性能", "特色功能", "系统软件", "用户口碑",
                "处理器 QCA9533 650MHz", "信号强度 -45dBm", "连接速率 72Mbps")));
        // The pattern requires a latency with one decimal digit in ms, followed by the site count
        // 1/1.
        assertTrue(details.toString(), details.stream().anyMatch(t -> t.matches("延时 \\d+\\.\\dms，网站 1/1 .*")));

        // Back on the start tab, the score opens the last result again.
        run.pause().stop().destroy();
        // Restarting home brings the start tab back with the last score shown on it.
        home.restart().start().resume();
        idle(500);
        assertEquals(total, ((TextView) main.findViewById(R.id.test_score)).getText().toString());
        main.findViewById(R.id.score_layout).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        // The score layout reopens the test screen with show_score set to true, which shows the
        // saved result instead of running again.
        assertTrue(again.getBooleanExtra("show_score", false));
        TestRouterActivity shown = Robolectric.buildActivity(TestRouterActivity.class, again).setup().get();
        idle(500);
        assertEquals(total, ((TextView) shown.findViewById(R.id.tv_total_score)).getText().toString());
        // The reopened details must match the first run's texts one for one, in the same order.
        assertEquals(details, texts(shown.findViewById(R.id.detail_params_list)));
    }

    @Test
    public void serviceDownShowsTheNetworkErrorAndTheFailedResult() throws Exception {
        // The socket is closed before the test goes on, so nothing listens at that URL and every
        // cloud request fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("api.base.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        AppState.identifiedModel = "AC6";
        // The ping path points at a file that does not exist.
        System.setProperty("ping.path", "/nonexistent/ping");
        TestRouterActivity test = Robolectric.buildActivity(TestRouterActivity.class).setup().get();
        AppHost.runUntil(() -> test.findViewById(R.id.tv_network_error).getVisibility() == View.VISIBLE, 10000);
        idle(30000);
        AppHost.runUntil(() -> test.findViewById(R.id.rl_step_two).getVisibility() == View.VISIBLE, 10000);
        // On failure the score text stays empty, the bottom button shows, and testScore keeps the
        // 0 set in setUp.
        assertEquals("", ((TextView) test.findViewById(R.id.tv_total_score)).getText().toString());
        assertEquals(View.VISIBLE, test.findViewById(R.id.btn_bottom).getVisibility());
        assertEquals(0, AppState.testScore);
    }

    @Test
    public void shareSendsTheResultPicture() throws Exception {
        AppState.identifiedModel = "AC6";
        // RouterScoreReq is called directly with a diagnostics JSON. onSuccess stores the score
        // data in AppState.routerScore, which the show_score screen then displays.
        RouterScoreReq.request("AC6", "{\"ping\":{\"smallPackageLoss\":\"0\",\"smallPackageTimes\":\"2.5\"},\"linkSpeed\":150,\"rssi\":-50}",
                new JsonCallback<RouterScoreReq.Bean>() {
                    @Override
                    public void onSuccess(Response<RouterScoreReq.Bean> response) {
                        AppState.routerScore = response.body().data;
                    }
                });
        AppHost.runUntil(() -> AppState.routerScore != null, 10000);
        TestRouterActivity shown = Robolectric.buildActivity(TestRouterActivity.class,
                new Intent().putExtra("show_score", true)).setup().get();
        idle(500);
        shown.findViewById(R.id.btn_bottom).performClick();
        AppHost.runUntil(() -> shadowOf(shown).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share intent must carry the image/jpg type along with a stream that decodes as a
        // bitmap.
        assertEquals("image/jpg", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(picture.getPath());
        assertTrue(file.isFile());
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    /**
     * The IllegalAccessException is rethrown as an AssertionError, so the polling loop can call
     * this helper without a checked exception.
     */
    private static Object readField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Texts are collected depth first in view-tree order. Any TextView subclass, buttons included,
     * counts as a leaf, and its children are not visited.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * As with the radar test's helper, a span that is not a multiple of the 100 ms step rounds up,
     * so 150 runs 200 ms.
     */
    static void idle(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void pingTestOffsetIsANumberWhenTheSignalStaysTheSame() throws Exception {
        // the machine's ping, five packets a second
        File ping = File.createTempFile("ping", "");
        ping.deleteOnExit();
        // The script runs the system ping with a 0.2 s interval and passes on every argument the
        // app gives it.
        Files.write(ping.toPath(), "#!/bin/sh\nexec /usr/bin/ping -i 0.2 \"$@\"\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(ping.setExecutable(true));
        System.setProperty("ping.path", ping.getPath());
        // measureLoss runs synchronously on the test thread and writes AppState.offset; with the
        // signal unchanged the offset must be exactly 0.
        new RouterPingTest(RuntimeEnvironment.getApplication()).measureLoss();
        assertEquals(0f, AppState.offset, 0f);
    }

    @Test
    public void backgroundAnimationBuiltInCodeStopsAllItsRingsAndDots() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The animation view is built in code and set as the whole content view; the second
        // instance replaces the first.
        TestRouterBgAnimation rings = new TestRouterBgAnimation(activity);
        activity.setContentView(rings);
        idle(1000); // all rings and dots have started
        rings.stopAnimations();
        // After 1 s every child has started, so stopping must clear each running animation.
        assertStopped(rings);
        // stopped before the later rings and dots start: none starts afterwards
        rings = new TestRouterBgAnimation(activity);
        activity.setContentView(rings);
        idle(100);
        rings.stopAnimations();
        idle(1000);
        // Stopped at 100 ms, before the later children start; 1 s more of clock must not start any
        // of them.
        assertStopped(rings);
    }

    private static void assertStopped(ViewGroup rings) {
        // The view holds seven children, and each must end with no animation and be GONE.
        assertEquals(7, rings.getChildCount());
        for (int i = 0; i < rings.getChildCount(); i++) {
            assertNull("child " + i, rings.getChildAt(i).getAnimation());
            assertEquals("child " + i, View.GONE, rings.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void shareImageKeepsTheCallersPictureAndIsNamedAsTheJpegItHolds() throws Exception {
        Bitmap top = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // copy with false makes an immutable bitmap, and concatVertical must leave it unrecycled.
        Bitmap list = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        Bitmap joined = ShareImageUtils.concatVertical(top, list);
        assertFalse(list.isRecycled());
        // The joined height is 20 + 30 = 50, the two heights stacked.
        assertEquals(50, joined.getHeight());
        String path = ShareImageUtils.saveBitmap(Robolectric.setupActivity(Activity.class), joined);
        assertTrue(path, path.endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved file's bytes are JPEG as its
        // .jpg name says.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }
}
