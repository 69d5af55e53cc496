// Host part: runs the services the app starts and stops, as the phone's system does (Robolectric only records them).
package standin.host;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {
    private static final Map<String, Service> running = new HashMap<>();
    private static Application app;
    private static int startId;

    private ServiceHost() {
    }

    /** Stops, then creates and starts, the services asked for since the last call. */
    public static void runServices() throws ClassNotFoundException {
        if (app != RuntimeEnvironment.getApplication()) {
            // a new run or test: the services of the one before belong to its own application
            running.clear();
            app = RuntimeEnvironment.getApplication();
        }
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            Service service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get();
                // The phone's system copies a broadcast when it is sent; Robolectric hands the
                // sender's Intent itself to the receivers later, after a reused Intent has changed.
                ReflectionHelpers.setField(service, "mBase", new ContextWrapper(service.getBaseContext()) {
                    @Override
                    public void sendBroadcast(Intent broadcast) {
                        super.sendBroadcast(new Intent(broadcast));
                    }
                });
                service.onCreate();
                running.put(name, service);
            }
            // called directly, as the system does: Robolectric's ServiceController would also idle
            // the main looper, which never ends while a screen runs an endless animation
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    public static boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /** Destroys the running services (the end of a run or test). */
    public static void stopAll() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }
}
