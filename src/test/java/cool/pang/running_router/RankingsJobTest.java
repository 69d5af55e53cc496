/*
 * Tests the rankings tab of MainActivity against a local cloud service. setUp fixes the service's
 * address, and each test starts the service there only when it wants it reachable, so a
 * down-then-retry case uses one URL throughout. AppState is preset as after a test of an AC6
 * scoring 70, which gives the lists an own row. openRankings builds the activity, runs one frame,
 * and taps the rank tab. Helpers walk the window's view tree to find both router_rank lists and
 * read their rows and the error layout next to each. tearDown unpauses the Choreographer, restores
 * the base URL and stops the service if it was started.
 */
package cool.pang.running_router;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudService;
import standin.host.AppHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rankings tab: both lists with the user's own row, retry after an error, reload on reconnect, share. */
@RunWith(RobolectricTestRunner.class)
public class RankingsJobTest {
    /**
     * The text colour the lists use to mark the user's own router; it is compared with
     * getCurrentTextColor.
     */
    private static final int MINE = Color.parseColor("#488EFD");
    private CloudService cloud;
    /**
     * A null value means no base URL was set before this test, so tearDown restores it through
     * Settings rather than setting a value.
     */
    private String savedBaseUrl;
    private int port;

    @Before
    public void setUp() throws Exception {
        // The service's address is chosen now; each test starts the service there when it wants it up.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        savedBaseUrl = System.getProperty("api.base.url");
        System.setProperty("api.base.url", "http://127.0.0.1:" + port + "/");
        AppState.reset();
        // As after a test of a Tenda AC6 that scored 70.
        AppState.identifiedModel = "AC6";
        AppState.testScore = 70;
        AppState.scoreComment = "表现良好，日常使用很流畅";
        AppState.scoreFailed = 0;
        SimulatedPhone.setUp();
        // Frames then advance only with the looper clock, so the screen's animations cannot keep
        // the looper busy without end.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false); // Robolectric keeps it for the next test class
        if (savedBaseUrl == null) {
            Settings.restore("api.base.url");
        } else {
            System.setProperty("api.base.url", savedBaseUrl);
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    private void serviceUp() throws Exception {
        cloud = CloudService.start(port, new File("target", "standin-cloud-test"));
    }

    private MainActivity openRankings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(100); // the first frame attaches the window: the pagers build their pages
        main.findViewById(R.id.rank).performClick();
        return main;
    }

    @Test
    public void bothListsLoadWithTheOwnRowMarked() throws Exception {
        serviceUp();
        MainActivity main = openRankings();
        // More than one row in each list means the ranking rows have arrived below row 0, the
        // user's own row.
        AppHost.runUntil(() -> rows(main, 0).size() > 1 && rows(main, 1).size() > 1, 20000);
        for (int list = 0; list < 2; list++) {
            List<TextView[]> rows = rows(main, list);
            // Row 0 is the user's router, and its row in the ranking is marked the same way.
            assertEquals("Tenda AC6", rows.get(0)[1].getText().toString());
            assertEquals(MINE, rows.get(0)[1].getCurrentTextColor());
            // Only rows below row 0 are counted; exactly one of them must be the user's router,
            // and only rows named "Tenda AC6" may carry MINE.
            int marked = 0;
            for (TextView[] row : rows.subList(1, rows.size())) {
                boolean own = row[1].getText().toString().equals("Tenda AC6");
                assertEquals(own, row[1].getCurrentTextColor() == MINE);
                marked += own ? 1 : 0;
            }
            assertEquals(1, marked);
        }
        // The own row's score shows 70, from AppState.testScore, with a suffix.
        assertEquals("70分", rows(main, 0).get(0)[2].getText().toString());
    }

    @Test
    public void serviceDownShowsTheErrorLayoutAndRetryLoads() throws Exception {
        MainActivity main = openRankings();
        // With no service listening, each list shows its error layout and holds no rows.
        AppHost.runUntil(() -> noWifiLayout(main, 0).getVisibility() == View.VISIBLE, 20000);
        assertEquals(0, rows(main, 0).size());

        serviceUp();
        // A click on the error layout retries the load, which now reaches the service just
        // started.
        noWifiLayout(main, 0).performClick();
        AppHost.runUntil(() -> rows(main, 0).size() > 1, 20000);
        assertEquals(View.GONE, noWifiLayout(main, 0).getVisibility());
    }

    @Test
    public void reconnectReloadsTheLists() throws Exception {
        // Wi-Fi is off before the tab opens, so both lists fail first. Turning it on with
        // switchWifi after the service is up must reload both lists without any click.
        SimulatedPhone.setWifi(false);
        MainActivity main = openRankings();
        AppHost.runUntil(() -> noWifiLayout(main, 0).getVisibility() == View.VISIBLE
                && noWifiLayout(main, 1).getVisibility() == View.VISIBLE, 20000);

        serviceUp();
        SimulatedPhone.switchWifi(true);
        AppHost.runUntil(() -> rows(main, 0).size() > 1 && rows(main, 1).size() > 1, 20000);
        assertEquals(View.GONE, noWifiLayout(main, 0).getVisibility());
    }

    @Test
    public void shareSendsTheRankingPicture() throws Exception {
        serviceUp();
        MainActivity main = openRankings();
        AppHost.runUntil(() -> rows(main, 0).size() > 1, 20000);
        View share = main.findViewById(R.id.share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // The share picture is built off the UI thread, so the test waits until the chooser has
        // been started.
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's path must be an existing file that decodes as a bitmap.
        assertTrue(new File(picture.getPath()).isFile());
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
    }

    /** The two lists' RecyclerViews: the ranking by score, then by score for the price. */
    private static List<RecyclerView> lists(MainActivity main) {
        // The search runs depth first from the decor view, so the list order follows the view
        // tree. The size check fails if the pager built other than two lists.
        List<RecyclerView> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), found);
        assertEquals(2, found.size());
        return found;
    }

    private static void collect(View view, List<RecyclerView> found) {
        // The walk does not descend into a matching RecyclerView, so a list nested inside it would
        // not be counted.
        if (view instanceof RecyclerView && view.getId() == R.id.router_rank) {
            found.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static View noWifiLayout(MainActivity main, int list) {
        // The error layout is looked up through the list's parent, so each list finds its own
        // error layout rather than the first one in the window.
        return ((View) lists(main).get(list).getParent()).findViewById(R.id.no_wifi_layout);
    }

    /** The rows on screen: rank, name and score views. */
    private static List<TextView[]> rows(MainActivity main, int list) {
        // Rows are read from the RecyclerView's first child, a ViewGroup with one view per row, so
        // only rows currently laid out are counted.
        ViewGroup rows = (ViewGroup) lists(main).get(list).getChildAt(0);
        List<TextView[]> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.add(new TextView[]{row.findViewById(R.id.rank), row.findViewById(R.id.router_name), row.findViewById(R.id.score)});
        }
        return out;
    }

    @Test
    public void theShareDialogIsDismissedWhenTheChooserOpens() throws Exception {
        serviceUp();
        MainActivity main = openRankings();
        AppHost.runUntil(() -> rows(main, 0).size() > 1, 20000);
        main.findViewById(R.id.share).performClick();
        // The loading dialog is taken right after the click, while it is still the latest one, and
        // before the chooser dismisses it.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        assertTrue(shadowOf(loading).hasBeenDismissed());
    }

    @Test
    public void leavingWhileTheSharePictureIsBuiltCrashesNothing() throws Exception {
        serviceUp();
        // Crashes are recorded from worker threads while the test thread reads them, hence a
        // thread-safe list. The previous handler is put back in the finally block.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            AppHost.run(100);
            main.findViewById(R.id.rank).performClick();
            AppHost.runUntil(() -> rows(main, 0).size() > 1, 20000);
            main.findViewById(R.id.share).performClick();
            // The screen is destroyed right after the share click, while the picture is still
            // being built.
            screen.pause().stop().destroy();
            // the worker builds and saves the picture, then returns to the UI thread
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                // Workers are found by a stack frame in RouterRankRootFragment, and each is joined
                // for up to 20 s. A worker that has already finished is simply not found.
                if (Arrays.toString(worker.getStackTrace()).contains(RouterRankRootFragment.class.getName())) {
                    worker.join(20000);
                }
            }
            // Running the looper lets the worker's posted step run against the destroyed activity;
            // it must neither throw nor start the chooser.
            AppHost.run(500);
            assertEquals(new ArrayList<Throwable>(), crashes);
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
