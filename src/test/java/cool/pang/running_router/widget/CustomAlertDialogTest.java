/*
 * Drives CustomAlertDialog and LoadingDialog inside a Robolectric activity and checks, through
 * view ids from the app's resources, what is shown, what is hidden, and what taps do. Dialogs
 * opened by the static helpers are fetched afterwards with ShadowDialog.getLatestDialog, so each
 * such test shows exactly one dialog before reading it.
 */
package cool.pang.running_router.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cool.dong.router.R;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    @Test
    public void showFullFillsTheDialogLayoutAndWiresTheButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A one-element array lets the anonymous listener set a flag, since captured locals must
        // be effectively final.
        final boolean[] confirmed = {false};
        // R.string.tip_label is expected to read "提示" and confirm_label "确定"; with -1 in the
        // fourth argument, the test expects the content icon to be hidden.
        CustomAlertDialog.showFull(activity, R.string.tip_label, -1, "请连入WiFi开始测评，打开设置？",
                R.string.exit_label, null, R.string.confirm_label, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmed[0] = true;
                    }
                }, null, true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.id_alert_dialog_title)).getText().toString());
        assertEquals("请连入WiFi开始测评，打开设置？",
                ((TextView) dialog.findViewById(R.id.alert_content_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.alert_content_icon).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.id_alert_dialog_close_btn).getVisibility());
        // The confirm label and its listener are expected on the view with the negative-button id.
        Button negative = (Button) dialog.findViewById(R.id.id_alert_dialog_negative_btn);
        assertEquals("确定", negative.getText().toString());
        // The click must run the listener and then leave the dialog dismissed.
        negative.performClick();
        assertTrue(confirmed[0]);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void loadingDialogShowsItsSpinner() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LoadingDialog dialog = LoadingDialog.create(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        // A non-null animation on loading_view shows the spinner was started by show.
        assertTrue(dialog.findViewById(R.id.loading_view).getAnimation() != null);
    }

    @Test
    public void addedContentFollowsTheMessageInTheScrollArea() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomAlertDialog dialog = CustomAlertDialog.create(activity);
        dialog.setMessage("正文");
        TextView added = new TextView(activity);
        dialog.addContent(added);
        // Three views go in after the message: a TextView, a sized View and an inflated layout.
        dialog.addContentSized(new View(activity), 10, 10);
        dialog.inflateContent(R.layout.view_alert_dialog_content);
        View scroll = dialog.findView(R.id.id_alert_dialog_content);
        // The added view sits in a container whose parent is the scroll view, and that container
        // holds four children: the message plus the three added views.
        assertEquals(scroll, ((View) added.getParent()).getParent());
        assertEquals(4, ((android.view.ViewGroup) added.getParent()).getChildCount());
        assertEquals("正文", ((TextView) dialog.findView(R.id.alert_content_text)).getText().toString());
    }

    @Test
    public void ordinaryConfirmCancelIsNoSystemWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomAlertDialog.showConfirmCancel(activity, "提示", "确认？", null, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The plain confirm/cancel helper must not use the system-alert window type, so it stays
        // an ordinary window of the activity.
        assertNotEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, dialog.getWindow().getAttributes().type);
    }

    @Test
    public void checkBoxTapReachesItsListenerAndKeepsTheDialog() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomAlertDialog dialog = CustomAlertDialog.create(activity);
        final boolean[] tapped = {false};
        dialog.setCheckBox("不再提示", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped[0] = true;
            }
        });
        dialog.show();
        ((CheckBox) dialog.findView(R.id.id_alert_dialog_checkbox)).performClick();
        // Unlike the button tap in the first test, the checkbox tap runs its listener, leaves
        // isChecked true and keeps the dialog showing.
        assertTrue(tapped[0]);
        assertTrue(dialog.isChecked());
        assertTrue(dialog.isShowing());
    }
}
