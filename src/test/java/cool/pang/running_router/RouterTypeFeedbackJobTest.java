/*
 * Drives the router model picker and the feedback screen through Robolectric. Each test gets its
 * own CloudService, started over a fresh temporary folder, and the api.base.url property is set to
 * that service's base URL. The find helpers wait until a text appears, and then return the
 * matching view. openFeedback and pick repeat the user's taps that reach the feedback screen and
 * start a picture request. sent() lists the feedback directory where each test expects its posted
 * feedback to land. setUp must run first because the service, the property and the simulated phone
 * all come from there, and tearDown restores the property and stops the service.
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
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cool.dong.router.R;
import standin.cloud.CloudService;
import standin.host.AppHost;
import standin.host.Settings;
import standin.host.SimulatedPhone;
import org.robolectric.android.controller.ActivityController;
import cool.pang.running_router.utl.ImageViewHandle;

@RunWith(RobolectricTestRunner.class)
public class RouterTypeFeedbackJobTest {

    /**
     * The rule creates a new temporary root for every test and deletes it afterwards, so one
     * test's stored feedback never appears in another test's sent() listing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudService cloud;
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        cloud = CloudService.start(0, folder);
        // The property is set before any test builds an activity, so screens created in the test
        // can read this service's URL.
        System.setProperty("api.base.url", cloud.getBaseUrl());
        SimulatedPhone.setUp();
    }

    @After
    public void tearDown() {
        Settings.restore("api.base.url");
        cloud.stop();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text, trying children in
     * index order, so "Tenda" does not match "Tenda AC6". A null root, as findViewById gives for
     * an absent id, falls through both checks and yields null.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(Activity activity, int parent, String text) throws Exception {
        // Lets the app run for up to 15000 ms until the text shows under parent, then searches
        // again and asserts on that result, using the text as the failure message.
        AppHost.runUntil(() -> withText(activity.findViewById(parent), text) != null, 15000);
        View found = withText(activity.findViewById(parent), text);
        assertNotNull(text, found);
        return found;
    }

    @Test
    public void aModelChosenUnderItsBrandIsPosted() throws Exception {
        SelectRouterTypeActivity activity = Robolectric.buildActivity(SelectRouterTypeActivity.class).setup().get();
        List<Intent> posted = new ArrayList<>();
        // The receiver is registered before any click, so the event_post_model broadcast sent on
        // confirmation is collected into posted.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(intent);
            }
        }, new IntentFilter("event_post_model"));

        // The brand tab is picked first and then the model inside the pager, and only after that
        // is the finish button expected to be enabled.
        find(activity, R.id.tablayout, "Tenda").performClick();
        find(activity, R.id.viewpager, "AC6").performClick();
        assertTrue(activity.findViewById(R.id.btn_finish).isEnabled());
        activity.findViewById(R.id.btn_finish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_alert_dialog_positive_btn).performClick();
        // Idling the main looper delivers the pending broadcast to the receiver before posted is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted.size());
        assertEquals("Tenda", posted.get(0).getStringExtra("brand"));
        assertEquals("AC6", posted.get(0).getStringExtra("type"));
        assertTrue(activity.isFinishing());
    }

    /** Opens feedback from the model screen, as the user does. */
    private static FeedBack2Activity openFeedback(SelectRouterTypeActivity select, String text) {
        select.findViewById(R.id.feed_back).performClick();
        // Robolectric only records the started intent, so the feedback activity is built from that
        // recorded intent and gets the same extras.
        Intent started = shadowOf(select).getNextStartedActivity();
        assertEquals(FeedBack2Activity.class.getName(), started.getComponent().getClassName());
        FeedBack2Activity activity = Robolectric.buildActivity(FeedBack2Activity.class, started).setup().get();
        ((EditText) activity.findViewById(R.id.edit)).setText(text);
        return activity;
    }

    /** Add picture, camera (take_pic) or gallery (image_select), confirm: the request it starts. */
    private static ShadowActivity.IntentForResult pick(FeedBack2Activity activity, int item) {
        activity.findViewById(R.id.add_pic).performClick();
        // Clicks the source item in the chooser dialog, then looks up the latest dialog again,
        // which is expected to hold the confirm button.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started; the recreate test checks for exactly that.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static byte[] picture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 PNG; its exact bytes are compared later with the stored .jpg, so the upload
        // must pass the bytes through unchanged.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private File[] sent() {
        // listFiles gives null while the feedback directory does not exist, as before any upload,
        // so an empty array is returned and lengths read as 0.
        File[] sent = new File(folder, "feedback").listFiles();
        return sent == null ? new File[0] : sent;
    }

    @Test
    public void feedbackWithAGalleryPictureIsPostedAndClosesBothScreens() throws Exception {
        SelectRouterTypeActivity select = Robolectric.buildActivity(SelectRouterTypeActivity.class).setup().get();
        FeedBack2Activity activity = openFeedback(select, "找不到我的型号");
        byte[] picture = picture();
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The gallery result carries only a content Uri, and registering a stream for it lets the
        // app's ContentResolver read the picture bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(picture));

        ShadowActivity.IntentForResult gallery = pick(activity, R.id.image_select);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The result is delivered to the same request intent, with the picked Uri as data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        activity.findViewById(R.id.feed_back).performClick();
        // A successful upload must close the model screen as well, so the wait is on select rather
        // than on the feedback screen.
        AppHost.runUntil(select::isFinishing, 15000);

        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(select.isFinishing());
        // sent()[0] assumes exactly one stored feedback, holding one .jpg picture and content.txt
        // with the UTF-8 text.
        File[] stored = sent()[0].listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, stored.length);
        assertArrayEquals(picture, Files.readAllBytes(stored[0].toPath()));
        assertEquals("找不到我的型号", new String(Files.readAllBytes(new File(sent()[0], "content.txt").toPath()), "UTF-8"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        SelectRouterTypeActivity select = Robolectric.buildActivity(SelectRouterTypeActivity.class).setup().get();
        // Text of two spaces counts as empty: the latest toast says the content cannot be empty,
        // the screen stays open and nothing is stored.
        FeedBack2Activity activity = openFeedback(select, "  ");
        activity.findViewById(R.id.feed_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, sent().length);
    }

    @Test
    public void aDeletedCameraPictureIsNotSent() throws Exception {
        SelectRouterTypeActivity select = Robolectric.buildActivity(SelectRouterTypeActivity.class).setup().get();
        FeedBack2Activity activity = openFeedback(select, "只有文字");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the capture request a camera to
        // resolve to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ShadowActivity.IntentForResult capture = pick(activity, R.id.take_pic);
        // The app names the output file in EXTRA_OUTPUT, and the test writes the PNG there itself;
        // the result intent is null because the picture is already in that file.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), picture()); // the camera fills the shared file
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        // Deleting the attached picture before sending must leave only content.txt in the single
        // stored feedback.
        activity.findViewById(R.id.image_del).performClick();
        activity.findViewById(R.id.feed_back).performClick();
        AppHost.runUntil(activity::isFinishing, 15000);

        assertEquals(1, sent().length);
        assertArrayEquals(new String[]{"content.txt"}, sent()[0].list());
    }

    @Test
    public void theUploadDialogIsDismissedWhenTheFeedbackIsSent() throws Exception {
        SelectRouterTypeActivity select = Robolectric.buildActivity(SelectRouterTypeActivity.class).setup().get();
        FeedBack2Activity activity = openFeedback(select, "只有文字");
        activity.findViewById(R.id.feed_back).performClick();
        // The latest dialog right after the send tap is taken as the upload dialog, and it must be
        // dismissed by the time the screen finishes.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.runUntil(activity::isFinishing, 15000);
        assertTrue(shadowOf(loading).hasBeenDismissed());
    }

    @Test
    public void galleryOpensOnceWhenTheScreenIsRecreatedWhileItIsOpen() throws Exception {
        // Built without the intent that openFeedback uses; only the picker flow matters here.
        ActivityController<FeedBack2Activity> screen = Robolectric.buildActivity(FeedBack2Activity.class).setup();
        FeedBack2Activity first = screen.get();
        assertNotNull(pick(first, R.id.image_select));
        screen.recreate();
        // the support library gives the recreated screen its picker fragment back
        screen.get().getSupportFragmentManager().beginTransaction()
                .add(new ImageViewHandle.PluginFragmentV4(), "picker").commitAllowingStateLoss();
        // After idling, neither the old nor the recreated screen may have started a further
        // request, because pick already consumed the first one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(first).getNextStartedActivityForResult());
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
    }
}
