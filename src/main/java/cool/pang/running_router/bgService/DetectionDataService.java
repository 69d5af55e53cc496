/*
 * Watches the signal of the network the device is connected to and tells the UI, through
 * broadcasts, how close the user is to the router. onCreate records that network's SSID and starts
 * scanTask, which calls scanWifi every 400 ms until the stopped flag is set. scanWifi sorts the
 * first matching scan result into a near, middle or far band and broadcasts level 2, 1 or 0. After
 * enough near readings it stores the final dBm in AppState and stops scanning.
 */
package cool.pang.running_router.bgService;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.network.PingTester;
import cool.pang.running_router.statistics.MovingAverage;

import java.util.List;

public class DetectionDataService extends Service{

    protected WifiManager wifiManager;
    protected WifiInfo connectionInfo;
    protected List<ScanResult> scanResults;
    MovingAverage signalSampler = null;
    PingTester pingTester = new PingTester();
    boolean scanning = false;
    /**
     * One Intent is reused for every broadcast, so extras put on it earlier are still present on
     * later broadcasts.
     */
    final Intent broadcastIntent = new Intent();

    String targetSsid = null;
    int lastLevel = 0;
    int counter = 0;
    float levelOffset = 0f;
    float levelThreshold = 0f;
    /**
     * Starts at 1, and a near reading raises it while it is below 2, so the second near reading
     * ends detection. Only a far reading resets it; middle readings leave it alone.
     */
    int stableCount = 1;
    int retryCount = 0;
    private Boolean stopped = false;

    Handler handler = new Handler();
    // 每 400ms 扫描一次, 直到到达检查位置
    Runnable scanTask = new Runnable() {
        public void run() {
            // Reposting after scanWifi keeps the 400 ms cycle going; once stopped is set, this run
            // does nothing and posts nothing more.
            if (!stopped) {
                scanWifi();
                handler.postDelayed(this, 400L);
            }
        }
    };

    public DetectionDataService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (signalSampler == null) {
            signalSampler = new MovingAverage(1);
        }

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // getSSID returns the name wrapped in double quotes while ScanResult.SSID does not, so the
        // quotes are stripped below for the equals check in scanWifi to match.
        connectionInfo = wifiManager.getConnectionInfo();
        // 去掉SSID 中的双引号
        targetSsid = connectionInfo.getSSID().replace("\"", "");

        handler.postDelayed(scanTask, 400L);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void scanWifi() {
        // startScan is asynchronous, so getScanResults returns the latest completed scan, which
        // may predate this request.
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult scanResult : scanResults) {
            // Only the first result whose SSID equals targetSsid is used, and the break at the end
            // leaves the loop after it. If no result matches, nothing is broadcast on this tick.
            if (!scanResult.SSID.equals(targetSsid))
                continue;

            int level = scanResult.level;
            Logger.verbose("aa", "" + level);

            signalSampler.addSample(level);

            // The bands are -38 dBm or above for near, -45 to -39 for middle and below -45 for
            // far. For example, -36 sets stableCount to 2, then -41 broadcasts level 1 and keeps
            // the count, then -37 finishes detection.
            if (-38 <= scanResult.level) {

                if (stableCount >= 2) {

                    // Removing the callback alone is not enough, because scanTask.run reposts
                    // itself after scanWifi returns. Setting stopped below makes that next run do
                    // nothing.
                    handler.removeCallbacks(scanTask);
                    broadcastIntent.setAction("STARTING_FIRST_PING_ACTION");
                    broadcastIntent.putExtra("starting_fisrt_ping",
                            "您已到达检查位置，请耐心等待");
                    sendBroadcast(broadcastIntent);
                    broadcastIntent.setAction("Shake_Action");
                    broadcastIntent.putExtra("level", 2);
                    sendBroadcast(broadcastIntent);
                    lastLevel = scanResult.level;
                    // Stores the final dBm reading as a string in signalDbm, which
                    // QueryHardwareService later sends as the dbm field.
                    AppState.signalDbm = "" + lastLevel;
                    stopped = true;
                } else {
                    stableCount++;
                }
            } else if (-38 > scanResult.level && -45 <= scanResult.level) {
                broadcastIntent.setAction("Shake_Action");
                broadcastIntent.putExtra("level", 1);
                sendBroadcast(broadcastIntent);
            }  else
            {
                broadcastIntent.setAction("Shake_Action");
                broadcastIntent.putExtra("level", 0);
                sendBroadcast(broadcastIntent);
                // A far reading restarts the count, so two near readings are needed again.
                stableCount = 1;
                broadcastIntent.setAction("CLOSE_WARNING");
                broadcastIntent.putExtra("close_warnning",
                        "请您再往路由器靠近一点");
                sendBroadcast(broadcastIntent);
            }

            break;
        }
    }
}
