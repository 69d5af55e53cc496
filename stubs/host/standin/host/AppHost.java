// Host part: starts the app under Robolectric as the phone does, saves a picture of the screen and prints its texts.
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * mvn -q test -Dtest=AppHost [-Dactivity=cool.pang.running_router.X] [-Dextras=key=value,...]
 * [-Drun.seconds=5] [-Drouter.device=...|none] and the phone.* settings of {@link SimulatedPhone}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        SimulatedPhone.setUp();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // frames on the clock, so endless view animations let the looper idle
        startStandIns();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            // This takes the first launcher activity the package manager lists, whereas a phone's
            // launcher shows each launcher activity as its own icon.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            name = launcher.activityInfo.name;
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                // Extras are only ever Strings or booleans here, and the values "true" and "false"
                // always become booleans.
                if (pair[1].equals("true") || pair[1].equals("false")) {
                    intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
                } else {
                    intent.putExtra(pair[0], pair[1]);
                }
            }
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        run(Long.parseLong(System.getProperty("run.seconds", "5")) * 1000);
        View screen = activity.getWindow().getDecorView();
        File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
        save(screen, png);
        System.out.println("Started " + name + "; screen saved to " + png.getPath());
        printTexts(screen);
    }

    /**
     * Starts what the app needs from stubs/ on this machine and points the app's settings at it,
     * unless a setting is given: the cloud service (api.base.url, and the timed sites), the router
     * (-Drouter.device=manufacturer,model,version,user,password, or none) and the ping program.
     */
    private static void startStandIns() throws Exception {
        if (!given("api.base.url")) {
            System.setProperty("api.base.url", standin.cloud.CloudService.startOnFreePort());
        }
        String cloud = System.getProperty("api.base.url");
        if (!given("site.hosts")) {
            System.setProperty("site.hosts", cloud + "a," + cloud + "b," + cloud + "c," + cloud + "d," + cloud + "e");
        }
        System.setProperty("ping.path", System.getProperty("ping.path", "/usr/bin/ping"));
        String[] device = System.getProperty("router.device", "Tenda,AC6,V15.03,admin,secret").split(",");
        if (device.length == 5 && !given("router.port")) {
            standin.router.RouterDevice router = standin.router.RouterDevice.start(device[0], device[1], device[2], device[3], device[4], 0, 0);
            System.setProperty("ssdp.address", "127.0.0.1:" + router.ssdpPort());
            System.setProperty("router.port", String.valueOf(router.httpPort()));
        }
    }

    /** A setting given on the command line; the build's defaults name the closed port 9 of this machine. */
    private static boolean given(String name) {
        String value = System.getProperty(name);
        return value != null && !value.matches("(.*:)?9/?");
    }

    /** Lets the main looper run for the given time, in step with the app's own threads, which run in real time. */
    public static void run(long millis) throws Exception {
        pace(() -> false, millis);
    }

    /** Runs as {@link #run} does until the condition holds; fails after millis. */
    public static void runUntil(BooleanSupplier condition, long millis) throws Exception {
        if (!pace(condition, millis)) {
            throw new AssertionError("timed out after " + millis + " ms");
        }
    }

    private static boolean pace(BooleanSupplier condition, long millis) throws Exception {
        long start = System.currentTimeMillis();
        for (long done = 0; done < millis; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            ServiceHost.runServices();
            long now = Math.min(millis, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
        }
        return condition.getAsBoolean();
    }

    public static void save(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        if (attachInfo != null) { // running animations are drawn at the clock's time, as the phone's renderer does each frame
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        view.draw(new Canvas(bitmap)); // a view animation shows the transformation of the frame before: this is that frame
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
