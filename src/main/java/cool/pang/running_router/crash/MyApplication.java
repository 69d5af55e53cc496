/*
 * Keeps a process-wide handle to the Application and loads a vendor lookup table off the main
 * thread at start-up. The map field stays null until the loader thread finishes. The broadcast
 * tells listeners when both getters start returning the map.
 */
package cool.pang.running_router.crash;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用入口。启动时在后台线程读入 IEEE 的 OUI 表（assets/oui.txt，构建时从 ieee-data 复制），
 * 读完发送广播 decrypt_finish_action。表的键是 BSSID 前三个字节，写作 "AA-BB-CC"，值是厂商名。
 */
public class MyApplication extends Application {
    public static final String DECRYPT_FINISH_ACTION = "decrypt_finish_action";

    private static MyApplication instance;
    /**
     * volatile so that the map assigned on the loader thread is seen by other threads reading it
     * through the getters.
     */
    private volatile Map<String, String> vendorMap;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new Thread() {
            @Override
            public void run() {
                try {
                    vendorMap = readOui();
                    // The broadcast is sent only after the map is assigned, so a receiver gets a
                    // non-null map. On a read error no broadcast is sent and the map stays null.
                    sendBroadcast(new Intent(DECRYPT_FINISH_ACTION));
                } catch (IOException e) {
                    Log.w("MyApplication", "oui.txt not read", e);
                }
            }
        }.start();
    }

    // oui.txt 中形如 "00-22-72   (hex)		American Micro-Fuel Device Corp." 的行
    private Map<String, String> readOui() throws IOException {
        Map<String, String> map = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("oui.txt"), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int hex = line.indexOf("(hex)");
            // The index must be at least 8 so that substring(0, 8) holds a whole prefix such as
            // "00-22-72". Lines without "(hex)" or with it earlier are skipped.
            if (hex >= 8) {
                // When a prefix repeats, the vendor read last wins.
                map.put(line.substring(0, 8), line.substring(hex + 5).trim());
            }
        }
        reader.close();
        return map;
    }

    public Map<String, String> getVendorMap() {
        return vendorMap;
    }

    /**
     * Returns the same map as getVendorMap.
     */
    public Map<String, String> getManufacturerMap() {
        return vendorMap;
    }
}
