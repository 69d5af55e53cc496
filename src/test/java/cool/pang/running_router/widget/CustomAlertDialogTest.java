package cool.pang.running_router.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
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
        final boolean[] confirmed = {false};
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
        Button negative = (Button) dialog.findViewById(R.id.id_alert_dialog_negative_btn);
        assertEquals("确定", negative.getText().toString());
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
        assertTrue(dialog.findViewById(R.id.loading_view).getAnimation() != null);
    }
}
