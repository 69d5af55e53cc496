/*
 * Measures ping loss and round-trip time to the Wi-Fi gateway at two packet sizes and writes the
 * results, with the signal level for each round, into static AppState fields. The constructor
 * reads the gateway and wires a PingTester listener. measureLoss runs a 64-byte round and then a
 * 1500-byte round, reading the pinger's statistics right after each ping call, and returns JSON.
 * Both paths end by turning off the collector's auto refresh and deriving AppState.offset from the
 * two rates.
 */
package cool.pang.running_router.bgService;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.network.PingTester;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RouterPingTest {

    private PingTester pinger;

    private WifiInfoCollector wifiCollector;

    /**
     * Dotted gateway address, set once in the constructor and used as the target of every ping.
     */
    private String gateway;

    private int packetSize = 64;

    /**
     * Number of listener callbacks handled so far, starting at 0; it picks the branch in
     * onPingFinished.
     */
    private int callCount;

    /**
     * Trimmed mean RTT: the listener adds each round to it, while measureLoss overwrites it for
     * each round.
     */
    private float meanRtt;

    public RouterPingTest(Context context) {
        this.setup(context);
    }

    /**
     * Takes the gateway from the Wi-Fi manager's DHCP info and stores it in dotted form for every
     * later ping.
     */
    private void readGateway(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo di = wm.getDhcpInfo();
        String gateway = this.ipToString(di.gateway);
        this.ipToString(di.netmask);
        this.gateway = gateway;
    }

    // Converts a DHCP address (lowest byte first) to dotted notation
    private String ipToString(long ip) {
        // Shifts bind tighter than the mask, so each term is one byte. For example, 0x0101A8C0
        // gives 192 (0xC0), 168 (0xA8), 1 and 1, which is 192.168.1.1. Each mask also cuts off the
        // sign extension of a negative int.
        return String.valueOf((int) (ip & 0xFF)) + '.' + String.valueOf((int) (0xFF & ip >> 8)) + '.' + String.valueOf((int) (0xFF & ip >> 16)) + '.' + String.valueOf((int) (0xFF & ip >> 24));
    }

    private void setup(Context context) {
        this.wifiCollector = new WifiInfoCollector(context);
        // Keeps the level current so each round's getLevel reflects the moment that round
        // finished; both result paths turn it off again.
        this.wifiCollector.setAutoRefresh(true, 1000);
        this.readGateway(context);
        this.pinger = new PingTester();
        this.pinger.setListener(new PingTester.PingListener() {
            @Override
            public void onPingFinished(boolean success) {
                // Callbacks 0 and 1 each overwrite the first-round fields and start another
                // 10-ping round, so the chain runs itself until callback 2 takes the branch below.
                if (RouterPingTest.this.callCount <= 1) {
                    AppState.pingTransmitted = RouterPingTest.this.pinger.getTransmitted();
                    AppState.pingReceived = RouterPingTest.this.pinger.getReceived();
                    AppState.pingLossPercent = RouterPingTest.this.pinger.getLossPercent();
                    AppState.packetLoss = AppState.packetLoss + RouterPingTest.this.pinger.getVarianceRtt();
                    // This adds rather than assigns, so the rate uses the sum of all rounds so
                    // far; with 8 ms then 10 ms, the rate becomes 64/18.
                    RouterPingTest.this.meanRtt = (RouterPingTest.this.meanRtt + RouterPingTest.this.pinger.getTrimmedMeanRtt());
                    RouterPingTest.this.pinger.exportToMap();
                    AppState.firstRoundLevel = RouterPingTest.this.wifiCollector.getLevel();
                    // Bytes per millisecond of trimmed mean RTT, accumulated over calls; a
                    // meanRtt of zero gives Infinity.
                    AppState.firstRoundRate = RouterPingTest.this.packetSize / RouterPingTest.this.meanRtt;
                    RouterPingTest.this.pinger.ping(RouterPingTest.this.gateway, 10, RouterPingTest.this.packetSize);
                }
                // The third callback finalizes the result and stops auto refresh; later callbacks
                // only increment callCount.
                if (RouterPingTest.this.callCount == 2) {
                    AppState.pingTransmitted = RouterPingTest.this.pinger.getTransmitted();
                    AppState.pingReceived = RouterPingTest.this.pinger.getReceived();
                    AppState.pingLossPercent = RouterPingTest.this.pinger.getLossPercent();
                    AppState.packetLoss = AppState.packetLoss + RouterPingTest.this.pinger.getVarianceRtt();
                    RouterPingTest.this.meanRtt = (RouterPingTest.this.meanRtt + RouterPingTest.this.pinger.getTrimmedMeanRtt());
                    RouterPingTest.this.pinger.exportToMap();
                    AppState.secondRoundLevel = RouterPingTest.this.wifiCollector.getLevel();
                    AppState.secondRoundRate = (RouterPingTest.this.packetSize / RouterPingTest.this.meanRtt);
                    RouterPingTest.this.wifiCollector.setAutoRefresh(false, 1000);
                    // Change in throughput per change in level; equal levels give 0.
                    AppState.offset = AppState.rateChangePerLevel();

                    Logger.verbose("aaa", AppState.firstRoundLevel + ":" + AppState.firstRoundRate + ":" + AppState.secondRoundLevel + ":" + AppState.secondRoundRate);
                }
                RouterPingTest.this.callCount = callCount + 1;
            }
        });
    }

    /**
     * Runs two rounds of 10 pings to the gateway and returns a JSON string holding each round's
     * loss percent and trimmed mean RTT as text.
     */
    public String measureLoss() {
        JSONObject routerPingObject = new JSONObject();
        this.pinger.ping(this.gateway, 10, 64);

        AppState.pingTransmitted = this.pinger.getTransmitted();
        AppState.pingReceived = this.pinger.getReceived();
        AppState.pingLossPercent = this.pinger.getLossPercent();
        // Adds this round's RTT variance to the running AppState.packetLoss total instead of
        // replacing it.
        AppState.packetLoss = AppState.packetLoss + this.pinger.getVarianceRtt();
        meanRtt = this.pinger.getTrimmedMeanRtt();
        this.pinger.exportToMap();
        AppState.firstRoundLevel = this.wifiCollector.getLevel();
        // For example, 64 bytes at an 8 ms mean gives a first-round rate of 8.0.
        AppState.firstRoundRate = 64 / this.meanRtt;

        // A JSONException only drops this round's keys; the method goes on to the next round.
        try {
            routerPingObject.put("smallPackageLoss", this.pinger.getLossPercent() + "");
            routerPingObject.put("smallPackageTimes", this.meanRtt + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.pinger.ping(this.gateway, 10, 1500);

        AppState.pingTransmitted = this.pinger.getTransmitted();
        AppState.pingReceived = this.pinger.getReceived();
        AppState.pingLossPercent = this.pinger.getLossPercent();
        AppState.packetLoss = AppState.packetLoss + this.pinger.getVarianceRtt();
        this.meanRtt = this.pinger.getTrimmedMeanRtt();
        this.pinger.exportToMap();
        AppState.secondRoundLevel = this.wifiCollector.getLevel();
        // For example, 1500 bytes at a 30 ms mean gives 50.0; with the 8.0 first-round rate and
        // levels 3 and 5, the offset becomes |50-8|/2 = 21; equal levels give 0.
        AppState.secondRoundRate = (1500 / this.meanRtt);
        wifiCollector.setAutoRefresh(false, 1000);
        AppState.offset = AppState.rateChangePerLevel();

        try {
            routerPingObject.put("bigPackageLoss", this.pinger.getLossPercent() + "");
            routerPingObject.put("bigPackageTimes", this.meanRtt + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.verbose("aaa", AppState.firstRoundLevel + ":" + AppState.firstRoundRate + ":" + AppState.secondRoundLevel + ":" + AppState.secondRoundRate);

        return routerPingObject.toString();
    }

}
