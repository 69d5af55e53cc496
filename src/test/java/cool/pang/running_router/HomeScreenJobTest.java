/*
 * Drives MainActivity as the app starts it: tab switching, a new intent naming a tab, the back
 * key, and the start tab's response to Wi-Fi changes. start() prepares SimulatedPhone before
 * building the screen, so properties a test sets beforehand, such as phone.wifi, are in place;
 * then it settles the looper for 500 ms. Views are found by id, with tab() narrowing the search to
 * the tab bar because an id is shared, and onScreen() telling which page is actually showing.
 * tearDown clears phone.wifi and resets the static AppState for the next test.
 */
package cool.pang.running_router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;
import standin.host.SimulatedPhone;

/** The home screen's jobs, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenJobTest {

    /**
     * Kept so a test can hand the running screen a new intent.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        SimulatedPhone.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Half a second of phone time lets the screen's first work and layout finish.
        idle(500);
        return controller.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() {
        System.clearProperty("phone.wifi");
        AppState.reset();
    }

    /** The tab bar's own tab (the Wi-Fi page reuses the id wifi_info for its first page tab). */
    private static View tab(MainActivity activity, int id) {
        // Searching only under router_check's parent, the tab bar, skips the Wi-Fi page's view
        // that has the id wifi_info too.
        return ((View) activity.findViewById(R.id.router_check).getParent()).findViewById(id);
    }

    private static boolean onScreen(MainActivity activity, int id) {
        // False when the view is hidden or laid out off screen, such as on a page not showing.
        return activity.findViewById(id).getGlobalVisibleRect(new Rect());
    }

    private static void assertTab(MainActivity activity, int page) {
        // Lets the page switch and redraw finish before checking.
        idle(100);
        assertEquals(page == 0, onScreen(activity, R.id.check_wifi_layout));
        assertEquals(page == 1, onScreen(activity, R.id.wifi_view_pager));
        assertEquals(page == 2, onScreen(activity, R.id.indicator_rank));
        assertEquals(page == 0, tab(activity, R.id.router_check).isSelected());
        assertEquals(page == 1, tab(activity, R.id.wifi_info).isSelected());
        assertEquals(page == 2, tab(activity, R.id.rank).isSelected());
        // The top image is gone on the start tab only.
        assertEquals(page == 0 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.top_img).getVisibility());
    }

    @Test
    public void theThreeTabsSwitchOnClick() {
        MainActivity activity = start();
        assertTab(activity, 0);
        tab(activity, R.id.wifi_info).performClick();
        assertTab(activity, 1);
        tab(activity, R.id.rank).performClick();
        assertTab(activity, 2);
        tab(activity, R.id.router_check).performClick();
        assertTab(activity, 0);
    }

    @Test
    public void tabNameRankBringsTheRunningHomeScreenToTheRankings() throws Exception {
        MainActivity activity = start();
        // the running home screen gets the new intent instead of a second copy of itself
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // Either launch mode hands a running copy the new intent.
        assertTrue(info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("tab_name", "rank"));
        assertTab(activity, 2);
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsEndsTheApp() throws Exception {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Slept in real time past the 2 s window.
        Thread.sleep(2300);
        // the 2 s window has closed: this press only warns again
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Two warnings: the second press only warned again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // Leaving ends the process, not just the screen.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void startTabFollowsWifiThroughTheConnectivityBroadcast() {
        // Set before start(), so the phone starts without Wi-Fi.
        System.setProperty("phone.wifi", "off");
        MainActivity activity = start();
        View noWifi = activity.findViewById(R.id.no_wifi_layout);
        View checking = activity.findViewById(R.id.check_wifi_layout);
        assertEquals(View.VISIBLE, noWifi.getVisibility());
        assertEquals(View.GONE, checking.getVisibility());
        activity.findViewById(R.id.connect_wifi).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());

        // Turning Wi-Fi on sends the connectivity broadcast; 500 ms lets the screen handle it.
        SimulatedPhone.switchWifi(true);
        idle(500);
        assertEquals(View.GONE, noWifi.getVisibility());
        assertEquals(View.VISIBLE, checking.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animation).getVisibility());

        SimulatedPhone.switchWifi(false);
        idle(500);
        assertEquals(View.VISIBLE, noWifi.getVisibility());
    }
}
