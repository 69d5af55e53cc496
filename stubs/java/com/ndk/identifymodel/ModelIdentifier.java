// Stand-in for the router maker's native IdentifyModel library: asks the router over plain HTTP.
package com.ndk.identifymodel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The protocol a router serves for this stand-in, plain HTTP/1.1 on the gateway address and port
 * the caller gives:
 * <pre>
 * GET /        answers 200, text/plain UTF-8, one "key=value" a line; the keys read are model,
 *              version and vendor, each may be missing. identifyExtended sends
 *              "Authorization: Basic base64(user:password)" when its user name is not empty.
 * POST /login  form body (application/x-www-form-urlencoded) username=...&amp;password=...;
 *              answers 200 with the lines key_prefix=... and key_suffix=... when it accepts
 *              them, any other status (403) when it refuses.
 * </pre>
 * Other lines are ignored. A router that cannot be reached or answers other than 200 is not
 * identified.
 */
public class ModelIdentifier {

    private static final int TIMEOUT_MS = 5000;

    public static boolean identify(String gateway, int port, IdentifyResult result) {
        return identifyExtended(gateway, port, "", "", result);
    }

    public static boolean identifyExtended(String gateway, int port, String user, String password,
                                           IdentifyResult result) {
        Map<String, String> info = request(gateway, port, "/", user, password, null);
        if (info == null) {
            return false;
        }
        result.model = value(info, "model");
        result.version = value(info, "version");
        result.vendor = value(info, "vendor");
        return true;
    }

    /** A router is supported when it announces its model. */
    public static boolean detect(String gateway, int port, RouterInfo routerInfo) {
        Map<String, String> info = request(gateway, port, "/", "", "", null);
        if (info == null) {
            return false;
        }
        routerInfo.supported = !value(info, "model").isEmpty();
        return true;
    }

    /** Fills the key prefix and suffix only when the router accepts the user name and password. */
    public static boolean login(String gateway, int port, String user, String password, RouterInfo routerInfo) {
        try {
            String form = "username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            Map<String, String> info = request(gateway, port, "/login", "", "", form);
            if (info == null) {
                return false;
            }
            routerInfo.keyPrefix = value(info, "key_prefix");
            routerInfo.keySuffix = value(info, "key_suffix");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String value(Map<String, String> info, String key) {
        String v = info.get(key);
        return v == null ? "" : v;
    }

    /** The key=value lines of a 200 answer, or null when there is none; a form is POSTed. */
    private static Map<String, String> request(String gateway, int port, String path, String user,
                                               String password, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http", gateway, port, path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (!user.isEmpty()) {
                String pair = user + ":" + password;
                conn.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Map<String, String> info = new HashMap<>();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        info.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                    }
                }
            }
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
