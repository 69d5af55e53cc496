/*
 * Exercises LoginActivity against a simulated Tenda AC6 router that accepts admin/secret, with its
 * HTTP port published as router.port before each test. The login helper fills both fields and
 * clicks the button. The answer arrives later, so the tests wait on AppHost.runUntil for the
 * activity to finish or for a toast to appear. The last test builds the activity from an intent
 * and checks only the state of the fields, with no network step.
 */
package cool.pang.running_router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;
import standin.host.AppHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;
import standin.router.RouterDevice;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private RouterDevice router;

    @Before
    public void setUp() throws Exception {
        // The port is published before any activity is built, because LoginActivity reads
        // router.port when it contacts the router.
        router = RouterDevice.start("Tenda", "AC6", "V15.03", "admin", "secret", -1, 0);
        System.setProperty("router.port", String.valueOf(router.httpPort()));
        SimulatedPhone.setUp();
    }

    @After
    public void tearDown() {
        Settings.restore("router.port");
        router.stop();
    }

    /**
     * Filling the fields and clicking both happen synchronously; the router's reply is handled
     * later, so callers must wait before asserting.
     */
    private static LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_text)).setText(user);
        ((EditText) activity.findViewById(R.id.password_text)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void theRightPasswordLogsInAndReturnsGet() throws Exception {
        LoginActivity activity = login("admin", "secret");
        AppHost.runUntil(activity::isFinishing, 15000);

        assertTrue(activity.isFinishing());
        // A successful login sets RESULT_OK, puts a "get" extra of true in the result intent, and
        // leaves routerDescription as model plus version without the maker.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("get", false));
        assertEquals("AC6 V15.03", AppState.routerDescription);
    }

    @Test
    public void aWrongPasswordShowsTheErrorToastAndStays() throws Exception {
        LoginActivity activity = login("admin", "wrong");
        AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 15000);

        // The wrong-password toast text is asserted exactly.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A failed login keeps the activity open and the button clickable again, so the user can
        // retry.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.login_btn).isClickable());
    }

    @Test
    public void withoutAUserNameTheFieldIsLocked() {
        // has_username false is the case in which the username field is disabled and focus starts
        // on the password.
        Intent intent = new Intent().putExtra("has_username", false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        assertFalse(activity.findViewById(R.id.username_text).isEnabled());
        assertTrue(activity.findViewById(R.id.password_text).hasFocus());
    }
}
