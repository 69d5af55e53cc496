// Host part: the build's settings for the app's outside addresses, put back after a test changes them.
package standin.host;

import java.util.HashMap;
import java.util.Map;

public final class Settings {
    /** As the pom's surefire configuration gives them: closed ports of this machine, and Debian's ping. */
    private static final Map<String, String> BUILD = new HashMap<>();

    static {
        BUILD.put("api.base.url", "http://127.0.0.1:9/");
        BUILD.put("ssdp.address", "127.0.0.1:9");
        BUILD.put("router.port", "9");
        BUILD.put("site.hosts", "127.0.0.1:9");
        BUILD.put("ping.path", "/usr/bin/ping");
    }

    private Settings() {
    }

    /** Puts back the build's value of each named setting, so nothing falls back to the code's outside address. */
    public static void restore(String... names) {
        for (String name : names) {
            System.setProperty(name, BUILD.get(name));
        }
    }
}
