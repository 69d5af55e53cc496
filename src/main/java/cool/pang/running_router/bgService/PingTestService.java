/*
 * Measures ping delay to the Wi-Fi gateway over several pings and stores the results in AppState.
 * onCreate starts a WifiInfoCollector with auto refresh, reads the gateway address once and
 * registers a listener on PingTester. onStartCommand resets the counters and starts the first
 * 10-packet ping. Each completed ping runs the listener, which copies the tester's figures into
 * AppState, adds to the running totals, and either starts the next ping or, at round 2, turns off
 * collector refresh, derives AppState.offset and starts reportTask. reportTask broadcasts the
 * accumulated delay every 2 seconds until the service is destroyed.
 */
package cool.pang.running_router.bgService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.network.PingTester;

public class PingTestService extends Service {
    private PingTester pingTester;
    private String gatewayAddress;
    private WifiInfoCollector wifiCollector;
    /**
     * onStartCommand sets this to 0, so the first two completions both take the round <= 1 branch
     * and each starts another ping. The third completion takes the round == 2 branch.
     */
    private int round = 1;
    /**
     * Sum of the trimmed mean RTTs over all pings completed since the last onStartCommand. The
     * rates below divide a float by it, so a sum of 0 yields an infinite float rather than an
     * exception.
     */
    private int totalDelay = 0;
    private int packetSize = 64;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        wifiCollector = new WifiInfoCollector(getApplicationContext());
        // Auto refresh stays on from here until the round 2 branch turns it off.
        wifiCollector.setAutoRefresh(true, 1000);
        loadGateway();
        pingTester = new PingTester();
        pingTester.setListener(new PingTester.PingListener() {
            @Override
            public void onPingFinished(boolean succeed) {
                if (round <= 1) {
                    AppState.pingTransmitted = pingTester.getTransmitted();
                    AppState.pingReceived = pingTester.getReceived();
                    AppState.pingLossPercent = pingTester.getLossPercent();
                    AppState.packetLoss += pingTester.getVarianceRtt();
                    totalDelay += pingTester.getTrimmedMeanRtt();
                    // Another ping starts right after this round's figures are copied, so its
                    // completion calls this listener again.
                    pingTester.pingInBackground(gatewayAddress, 10,
                            packetSize);
                    pingTester.exportToMap();
                    AppState.firstRoundLevel = wifiCollector.getLevel();
                    // Bytes per unit of delay, e.g. 64 bytes over a total delay of 32 gives
                    // 2.0.
                    AppState.firstRoundRate = (float) packetSize / totalDelay;
                }
                if (round == 2) {
                    AppState.pingTransmitted = pingTester.getTransmitted();
                    AppState.pingReceived = pingTester.getReceived();
                    AppState.pingLossPercent = pingTester.getLossPercent();
                    AppState.packetLoss += pingTester.getVarianceRtt();
                    totalDelay += pingTester.getTrimmedMeanRtt();
                    // reportTask starts here and reposts itself, so its broadcasts continue until
                    // onDestroy removes it.
                    handler.postDelayed(reportTask, 1000);
                    pingTester.exportToMap();
                    AppState.secondRoundLevel = wifiCollector.getLevel();
                    AppState.secondRoundRate = (float) packetSize / totalDelay;
                    wifiCollector.setAutoRefresh(false, 1000);
                    // Change in the byte/delay ratio per unit of level change between the two
                    // rounds, e.g. ratios 2.0 and 1.5 with levels -50 and -60 give |−0.5 / −10| =
                    // 0.05; an unchanged level gives 0.
                    AppState.offset = AppState.rateChangePerLevel();
                    Logger.verbose("PingTestSevice", AppState.firstRoundLevel+":"+AppState.firstRoundRate+":"+AppState.secondRoundLevel+":"+AppState.secondRoundRate);
                }
                round++;
            }
        });
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reportTask);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        totalDelay = 0;
        // Resetting round and totalDelay makes each start command begin a fresh measurement; the
        // gateway loaded in onCreate is reused.
        round = 0;
        startPing();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called only from onCreate, so the gateway address stays as it was then for the service's
     * lifetime.
     */
    public void loadGateway() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        String gateway = ipToString(dhcpInfo.gateway);
        String netmask = ipToString(dhcpInfo.netmask);

        gatewayAddress = gateway;
    }

    /**
     * DhcpInfo holds the address with the first octet in the lowest byte, so bytes are read from
     * low to high; for example, 0x0101A8C0 gives 192.168.1.1.
     */
    private String ipToString(long ip) {
        return new StringBuffer().append(String.valueOf((int) (ip & 0xff)))
                .append('.').append(String.valueOf((int) (ip >> 8 & 0xff)))
                .append('.').append(String.valueOf((int) (ip >> 16 & 0xff)))
                .append('.').append(String.valueOf((int) (ip >> 24 & 0xff)))
                .toString();
    }

    Handler handler = new Handler();
    Runnable reportTask = new Runnable() {
        public void run() {
            Intent intent = new Intent();
            intent.setAction("DelayPingFinish");
            Bundle bundle = new Bundle();
            // The extra carries the summed delay, as a float, under the key delayTimeAvg.
            bundle.putFloat("delayTimeAvg", totalDelay);
            intent.putExtras(bundle);
            sendBroadcast(intent);

            handler.postDelayed(this, 2000);
        }
    };

    private void startPing() {
        pingTester.pingInBackground(gatewayAddress, 10, packetSize);
    }

}
