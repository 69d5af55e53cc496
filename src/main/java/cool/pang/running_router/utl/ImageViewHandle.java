/*
 * Picks a photo from the camera or gallery, optionally crops it, and reports the resulting file
 * path through a callback. start stores the activity, mode, crop flag and callback in static
 * fields and adds a viewless fragment to the activity. When that fragment attaches, the pending
 * mode is launched from the fragment, so the result comes back to the fragment's onActivityResult.
 * handleResult then delivers the picture or first sends it through a crop activity, and the
 * fragment is detached. All state is static and shared, so only one pick can be in flight; a new
 * start overwrites the previous one.
 */
package cool.pang.running_router.utl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cool.pang.running_router.crash.MyApplication;

import java.io.File;

public class ImageViewHandle {

    public static final String RESULT_PHOTO_PATH_KEY = "result_photo_path";
    public static final String SAVE_NAME_KEY = "save_name";
    public static final String MODE_KEY = "mode";
    /**
     * Modes read by launchPending; 0 means nothing is pending.
     */
    public static final int MODE_CAMERA = 0x001;
    public static final int MODE_GALLERY = 0x002;
    /**
     * Request codes that handleResult uses to tell camera, gallery and crop results apart.
     */
    public static final int REQUEST_CAMERA = 0x64;
    public static final int REQUEST_GALLERY = 0x65;
    public static final int REQUEST_CROP = 0x66;
    /**
     * Pending mode, cleared to 0 once launched.
     */
    private static int requestType;
    private static Activity activity;
    private static PluginFragment pluginFragment;
    private static PluginFragmentV4 pluginFragmentV4;
    private static PhotoCallback callback;
    /**
     * When true, camera and gallery results go through startCrop before being delivered.
     */
    private static boolean cropEnabled = true;

    /**
     * Every field must be stored before attachFragment, because the launch happens later in the
     * fragment's onAttach and reads them from there.
     */
    public static void start(FragmentActivity activity1, int requestType1, boolean cropEnabled1, PhotoCallback callback1) {
        activity = activity1;
        requestType = requestType1;
        cropEnabled = cropEnabled1;
        callback = callback1;
        attachFragment(activity);
    }

    /**
     * Drops the static references so the activity, fragments and callback are no longer held after
     * a pick.
     */
    public static void reset() {
        activity = null;
        pluginFragment = null;
        pluginFragmentV4 = null;
        callback = null;
        ImageIntents.release(activity);
    }

    /**
     * A FragmentActivity gets a support fragment and any other activity a platform fragment.
     * commitAllowingStateLoss lets the commit run even after the activity has saved its state.
     */
    private static void attachFragment(Activity activity) {
        if (activity instanceof FragmentActivity) {
            pluginFragmentV4 = new PluginFragmentV4();
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(pluginFragmentV4, pluginFragmentV4.toString()).commitAllowingStateLoss();
        } else if (activity instanceof Activity) {
            pluginFragment = new PluginFragment();
            activity.getFragmentManager().beginTransaction()
                    .add(pluginFragment, pluginFragment.toString()).commitAllowingStateLoss();
        }
    }

    /**
     * Runs from onAttach, so it uses whatever requestType the last start call stored; any other
     * value launches nothing. The request is used up here, so a fragment attached again when its
     * activity is recreated does not open the camera or gallery a second time.
     */
    private static void launchPending() {
        switch (requestType) {
            case MODE_CAMERA:
                openCamera(REQUEST_CAMERA);
                break;
            case MODE_GALLERY:
                openGallery(REQUEST_GALLERY);
                break;
        }
        requestType = 0;
    }

    /**
     * The capture goes to a fixed file under the external cache "router" folder, so each capture
     * replaces the last one. If no app can take the intent, a toast is shown and nothing is
     * launched, so the callback is not called.
     */
    private static void openCamera(int requestCode) {

        String cameraTempFile = "CaptureHeadPhoto.jpg";
        final File imagePath = new File(MyApplication.getInstance().getExternalCacheDir() + "/router/", cameraTempFile);
        final Intent cameraIntent = ImageIntents.cameraIntent(activity, imagePath.getPath(), IntentExtras.AUTHORITY);
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, "打开相机失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (activity instanceof FragmentActivity) {
            pluginFragmentV4.startActivityForResult(cameraIntent, requestCode);
        } else if (activity instanceof Activity) {
            pluginFragment.startActivityForResult(cameraIntent, requestCode);
        }
    }

    private static void openGallery(int requestCode) {
        Intent galleryIntent = ImageIntents.galleryIntent();
        // With no gallery intent the pick ends silently.
        if (galleryIntent == null) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            pluginFragmentV4.startActivityForResult(galleryIntent, requestCode);
        } else if (activity instanceof Activity) {
            pluginFragment.startActivityForResult(galleryIntent, requestCode);
        }
    }

    /**
     * The output file is named by the current time in milliseconds, so crops don't overwrite each
     * other. If no app can crop, the uncropped source is delivered instead.
     */
    private static void startCrop(Uri sourceUri) {
        if (sourceUri == null)
            return;
        String fileName = MyApplication.getInstance().getExternalCacheDir() + "/router/" + System.currentTimeMillis() + ".jpg";
        Intent cropIntent = ImageIntents.cropIntent(activity, sourceUri, IntentExtras.AUTHORITY, fileName);
        if (cropIntent.resolveActivity(activity.getPackageManager()) == null) {
            deliverResult(sourceUri);
            return;
        }
        if (activity instanceof FragmentActivity) {
            pluginFragmentV4.startActivityForResult(cropIntent, REQUEST_CROP);
        } else if (activity instanceof Activity) {
            pluginFragment.startActivityForResult(cropIntent, REQUEST_CROP);
        }
    }

    /**
     * A content URI is turned into a file path through ImageIntents. Any other URI gives its path
     * directly. A null URI or missing callback delivers nothing.
     */
    private static void deliverResult(Uri finalUri) {
        if (finalUri == null || callback == null)
            return;

        if (ImageIntents.isContentUri(finalUri)) {
            callback.onPhotoPicked(ImageIntents.getPathFromUri(activity, finalUri));
        } else {
            callback.onPhotoPicked(finalUri.getPath());
        }
    }

    public static void handleResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancel, ends the pick without calling the
        // callback.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REQUEST_CAMERA: {
                    if (cropEnabled) {
                        // The camera writes to a file rather than returning data, so the picture
                        // is read back from ImageIntents.cameraFile().
                        startCrop(Uri.fromFile(ImageIntents.cameraFile()));
                    } else {
                        deliverResult(Uri.fromFile(ImageIntents.cameraFile()));
                    }
                    return;
                }
                case REQUEST_GALLERY: {
                    if (cropEnabled) {
                        startCrop(data.getData());
                    } else {
                        deliverResult(data.getData());
                    }
                    return;
                }
                case REQUEST_CROP: {
                    // Last case, so no return is needed; the cropped image is read from
                    // ImageIntents.cropFile().
                    deliverResult(Uri.fromFile(ImageIntents.cropFile()));
                }
            }
        }
    }

    public interface PhotoCallback {
        void onPhotoPicked(String photoPath);
    }

    public static class PluginFragment extends Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // handleResult runs before the detach, so a crop step is started from this fragment
            // while it is still attached.
            handleResult(requestCode, resultCode, data);
            if (activity instanceof Activity) {
                activity.getFragmentManager().beginTransaction()
                        .detach(pluginFragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // This is where the request stored by start is actually launched.
            launchPending();
        }
    }

    public static class PluginFragmentV4 extends android.support.v4.app.Fragment {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            handleResult(requestCode, resultCode, data);
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                        .detach(pluginFragmentV4).commitAllowingStateLoss();
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Same hand-off as the platform fragment: attaching triggers the pending launch.
            launchPending();
        }
    }
}
