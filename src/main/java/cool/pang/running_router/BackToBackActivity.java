/*
 * Runs a placement check before the packet loss test. A background loop scans Wi-Fi every second
 * and reports the router's signal to resultHandler, which either asks the user to move or, once
 * the signal sits between -40 and -30 dBm, starts a chain of gateway pings. pingHandler repeats
 * the ping with the next wait from pingWaitTimes while rounds lose nothing. It opens
 * LostPacketsTestActivity, with the round count stored in AppState.retryCount, once a round fails,
 * loses packets or all waits are used. A 20-second timeout forces the ping chain if the signal
 * never fits, and pingStarted keeps it from starting twice; meanwhile three expanding rings and a
 * 6 by 6 grid of balls animate while the screen is resumed.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.network.PingTester;
import cool.pang.running_router.network.WifiNetworkInfo;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.widget.CircleScaleView;

import java.util.List;

public class BackToBackActivity extends BaseActivity {
    private int animResId = R.anim.move_speed_normal;
    /**
     * Each flag is set the first time its ball group is animated and nothing here clears it, so
     * each group is animated at most once per instance of this screen.
     */
    private Boolean groupOneStarted = false;
    private Boolean groupTwoStarted = false;
    private Boolean groupThreeStarted = false;
    private Boolean groupFourStarted = false;
    /**
     * Ring state is advanced by the ring runnables every 20 ms and reset in startRingAnimations;
     * the radius grows by 2 on each tick.
     */
    private int ringOneRadius = 0;
    private float ringOneThickness = 10f;
    private int ringOneAlpha = 185;
    private int ringTwoRadius = 0;
    private float ringTwoThickness = 10f;
    private int ringTwoAlpha = 185;
    private int ringThreeRadius = 0;
    private float ringThreeThickness = 10f;
    private int ringThreeAlpha = 185;
    /**
     * Set by the scan loop on a good reading, by the timeout, or in onDestroy; once true the scan
     * loop stops sending messages and exits, and STAGE_TWO hints are ignored.
     */
    private boolean evaluationDone = false;
    /**
     * Guards startPing so the first ping round starts once, whether a good signal or the timeout
     * triggers it.
     */
    private boolean pingStarted = false;
    private Runnable ringOneAnimator, ringTwoAnimator, ringThreeAnimator;
    private Handler resultHandler, ringOneHandler, ringTwoHandler, ringThreeHandler, pingHandler, timeoutHandler;
    private Runnable timeoutRunnable;
    private ImageView[] ballViews;
    private WifiManager wifiManager;
    private WifiNetworkInfo routerInfo = null;
    private PingTester pinger;
    private TextView statusText;
    private CircleScaleView scaleView1, scaleView2, scaleView3;
    /**
     * Wait for each ping round, taken in order by startPing; the array length caps the chain at
     * three rounds.
     */
    private static final int[] pingWaitTimes = {1000, 2500, 4000};
    /**
     * Index of the next round's wait; startPing advances it, so after n rounds it equals n, and
     * that value is what goes into AppState.retryCount.
     */
    private int stageIndex = 0;
    /**
     * Inclusive signal window in dBm: -35 passes, while -41 and -29 do not.
     */
    private static final int RSSI_GOOD_MAX = -30, RSSI_GOOD_MIN = -40;
    private static final int STAGE_ONE = 1, STAGE_TWO = 2, ANIM_GROUP_ONE = 1, ANIM_GROUP_TWO = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.back_to_back_activity);
        statusText = findViewById(R.id.TextView01);
        scaleView1 = findViewById(R.id.shake_scale_view1);
        scaleView1.setColor(getResources().getColor(R.color.shake_circle_scale_color));
        scaleView2 = findViewById(R.id.shake_scale_view2);
        scaleView2.setColor(getResources().getColor(R.color.shake_circle_scale_color));
        scaleView3 = findViewById(R.id.shake_scale_view3);
        scaleView3.setColor(getResources().getColor(R.color.shake_circle_scale_color));

        // 初始化ball的各种东西
        ballViews = new ImageView[36];
        // Lays the 36 balls out in six rows of six 35 dp cells; lineIndex goes up at every sixth
        // ball, so ball 13 gets row index 2 and column index 1, at 35 dp left and 70 dp top.
        int lineIndex = -1;
        RelativeLayout relativeLayout = this.findViewById(R.id.ballwave);
        for (int i = 0; i < 36; i++) {
            ballViews[i] = new ImageView(this);
            ballViews[i].setId(i + 3000);
            ballViews[i].setImageResource(R.drawable.ball);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(this, 35), DensityUtil.dpToPx(this, 35));
            if (i % 6 == 0) {
                lineIndex++;
            }
            params.leftMargin = DensityUtil.dpToPx(this, (i % 6) * 35);
            params.topMargin = DensityUtil.dpToPx(this, lineIndex * 35);
            relativeLayout.addView(ballViews[i], params);
        }

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        routerInfo = new WifiNetworkInfo(this);
        pinger = new PingTester();

        // 接收第一次持续评估的结果
        resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The absolute value turns dBm into a distance cue: -55 gives 55, above 40, so the
                // user is asked to come closer; -20 gives 20, below 30, so to move away. A router
                // missing from the scan reads -100 and also asks the user to come closer.
                int rssi = Math.abs(msg.arg1);
                // 信号达标，开始ping测试
                if (msg.what == STAGE_ONE) {
                    // If the timeout already started pinging, neither the status text nor the ping
                    // is touched.
                    if (!pingStarted) {
                        statusText.setText("评估中，请稍等 1/4");
                    }
                    if (!pingStarted) {
                        pingStarted = true;
                        startPing();
                    }
                } else if (msg.what == STAGE_TWO) {
                    if (!evaluationDone) {
                        // 信号未达标，提示用户调整与路由器的距离
                        if (rssi > 40) {
                            statusText.setText("请您往路由器靠近一点");
                        } else if (rssi < 30) {
                            statusText.setText("请您远离路由器一点");
                        }
                    }
                }
            }
        };

        pingHandler = new Handler() {
            // Ends this screen: stores stageIndex * 100 in AppState.retryCount and opens
            // LostPacketsTestActivity with a fade. A failure in the first round stores 100; three
            // loss-free rounds store 300.
            private void goToLostPacketsTest() {
                if (stageIndex == 0 || stageIndex == 1) {

                } else if (stageIndex == 2) {
                }
                AppState.retryCount = stageIndex * 100;
                startActivity(new Intent(BackToBackActivity.this, LostPacketsTestActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                BackToBackActivity.this.finish();
            }

            // 1: ping完成，2: ping失败
            @Override
            public void handleMessage(Message msg) {
                // what 2 comes from a failed ping round and what 1 from a finished one, as posted
                // by the listener in startPing.
                if (msg.what == 2) {
                    goToLostPacketsTest();
                } else if (msg.what == 1) {
                    Logger.verbose("ping_back", ">>>" + pinger.getLossPercent());
                    // 一次waitTime的丢包情况
                    int lossPercent = pinger.getLossPercent();
                    // Only a loss-free round can lead to another; any loss ends the check at once.
                    if (lossPercent == 0) {
                        // After the third round stageIndex is 3, the length of pingWaitTimes, so
                        // no wait is left.
                        if (stageIndex >= pingWaitTimes.length) {
                            goToLostPacketsTest();
                        } else {
                            // stageIndex already counts finished rounds, so this shows 2/4 after
                            // the first round and 3/4 after the second.
                            statusText.setText("评估中，请稍等  " + (stageIndex + 1) + "/4");
                            startPing();
                        }
                    } else {
                        goToLostPacketsTest();
                    }
                }
            }
        };
        // Fires 20 s after onCreate: it ends the scan loop and starts pinging even if the signal
        // never reached the window.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                evaluationDone = true;
                if (!pingStarted) {
                    pingStarted = true;
                    startPing();
                }
            }
        };
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, 20000);
        startWifiScan();
    }

    private void startWifiScan() {
        // Polls on a worker thread: waits 2 s, then on each pass requests a scan, waits 1 s and
        // takes the level of the first result whose SSID equals the router's, keeping -100 when
        // none matches. A reading in the window sends STAGE_ONE once and sets evaluationDone,
        // ending the loop; any other reading sends STAGE_TWO.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    while (!evaluationDone) {
                        wifiManager.startScan();
                        Thread.sleep(1000);
                        List<ScanResult> results = wifiManager.getScanResults();
                        if (results != null) {
                            // evaluationDone is checked again because the timeout or onDestroy can
                            // set it during the 1 s wait.
                            if (!evaluationDone) {
                                int rssi = -100;
                                for (ScanResult result : results) {
                                    if (result.SSID.equals(routerInfo.getSsid())) {
                                        rssi = result.level;
                                        break;
                                    }
                                }
                                Logger.verbose("back_to_back", rssi + ">>>");
                                if (rssi >= RSSI_GOOD_MIN && rssi <= RSSI_GOOD_MAX && !evaluationDone) {
                                    evaluationDone = true;
                                    resultHandler.obtainMessage(STAGE_ONE, rssi, 0).sendToTarget();
                                } else if (!evaluationDone) {
                                    resultHandler.obtainMessage(STAGE_TWO, rssi, 0).sendToTarget();
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each call replaces the listener and starts one background round of 5 pings to the gateway
     * with the current wait, then advances stageIndex. stageIndex must be below 3 here because it
     * indexes pingWaitTimes, which pingHandler checks before calling again.
     */
    private void startPing() {
        pinger.setListener(new PingTester.PingListener() {
            @Override
            public void onPingFinished(boolean succeed) {
                // The outcome is handed to pingHandler, so the next step runs on the main thread.
                if (succeed)
                    pingHandler.obtainMessage(1).sendToTarget();
                else
                    pingHandler
                            .obtainMessage(2)
                            .sendToTarget();
            }
        });
        pinger.pingInBackground(routerInfo.getGateway(), 5, pingWaitTimes[stageIndex++]);
    }

    private void startRingAnimations() {
        // Created on the UI thread during onResume; the worker below sends group numbers 1 to 4 at
        // 800 ms intervals. Group n takes the nine balls whose index modulo 4 is n - 1, so the
        // balls start in four staggered waves.
        Handler ballHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Animation animation;
                if (msg.what == ANIM_GROUP_ONE) {
                    if (!groupOneStarted) {
                        for (int i = 0; i < 36; i++) {
                            if (i % 4 == 0) {
                                animation = AnimationUtils.loadAnimation(BackToBackActivity.this, animResId);
                                animation.setStartTime(1);
                                ballViews[i].setAnimation(animation);
                            }
                        }
                        groupOneStarted = !groupOneStarted;
                    }
                } else if (msg.what == ANIM_GROUP_TWO) {
                    if (!groupTwoStarted) {
                        for (int i = 0; i < 36; i++) {
                            if (i % 4 == 1) {
                                animation = AnimationUtils.loadAnimation(BackToBackActivity.this, animResId);
                                animation.setStartTime(1);
                                ballViews[i].setAnimation(animation);
                            }
                        }
                        groupTwoStarted = !groupTwoStarted;
                    }
                } else if (msg.what == 3) {
                    if (!groupThreeStarted) {
                        for (int i = 0; i < 36; i++) {
                            if (i % 4 == 2) {
                                animation = AnimationUtils.loadAnimation(BackToBackActivity.this, animResId);
                                animation.setStartTime(1);
                                ballViews[i].setAnimation(animation);
                            }
                        }
                        groupThreeStarted = !groupThreeStarted;
                    }
                } else if (msg.what == 4) {
                    if (!groupFourStarted) {
                        for (int i = 0; i < 36; i++) {
                            // Group four selects the balls that groups one to three left out.
                            if (i % 4 == 3) {
                                animation = AnimationUtils.loadAnimation(BackToBackActivity.this, animResId);
                                animation.setStartTime(1);
                                ballViews[i].setAnimation(animation);
                            }
                        }
                        groupFourStarted = !groupFourStarted;
                    }
                }
            }
        };
        new Thread() {
            public void run() {
                try {
                    ballHandler.obtainMessage(ANIM_GROUP_ONE).sendToTarget();
                    Thread.sleep(800);
                    ballHandler.obtainMessage(ANIM_GROUP_TWO).sendToTarget();
                    Thread.sleep(800);
                    ballHandler.obtainMessage(3).sendToTarget();
                    Thread.sleep(800);
                    ballHandler.obtainMessage(4).sendToTarget();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // 初始化圆环的各种东西
        scaleView1.clearAnimation();
        scaleView2.clearAnimation();
        scaleView3.clearAnimation();

        ringOneRadius = 0;
        ringOneThickness = 10f;
        ringOneAlpha = 185;

        ringTwoRadius = 0;
        ringTwoThickness = 10f;
        ringTwoAlpha = 185;

        ringThreeRadius = 0;
        ringThreeThickness = 10f;
        ringThreeAlpha = 185;

        // Each tick adds 2 to the radius and, on every third tick (radius a multiple of 6), thins
        // the ring by 0.25 and lowers alpha by 4. Thickness reaches 0 after 40 thinnings, at
        // radius 240; that is below 0.2, so the ring restarts at radius 0, thickness 10 and alpha
        // 185, giving a cycle of about 120 ticks, or 2.4 s. The runnable reposts itself every 20
        // ms until onPause removes it.
        ringOneHandler = new Handler();
        ringOneAnimator = new Runnable() {
            @Override
            public void run() {
                ringOneRadius = ringOneRadius + 2;
                if (ringOneRadius % 6 == 0) {
                    ringOneThickness = ringOneThickness - 0.25f;
                    ringOneAlpha = ringOneAlpha - 4;
                }
                if (ringOneThickness < 0.2f) {
                    ringOneThickness = 10f;
                    ringOneRadius = 0;
                    ringOneAlpha = 185;
                }
                scaleView1.setiAlpha(ringOneAlpha);
                scaleView1.setRadius(ringOneRadius);
                scaleView1.setThickness(ringOneThickness);
                ringOneHandler.postDelayed(this, 20);
            }
        };
        ringOneHandler.postDelayed(ringOneAnimator, 5);

        ringTwoHandler = new Handler();
        ringTwoAnimator = new Runnable() {
            @Override
            public void run() {
                ringTwoRadius = ringTwoRadius + 2;
                if (ringTwoRadius % 6 == 0) {
                    ringTwoThickness = ringTwoThickness - 0.25f;
                    ringTwoAlpha = ringTwoAlpha - 4;
                }
                if (ringTwoThickness < 0.2f) {
                    ringTwoThickness = 10f;
                    ringTwoRadius = 0;
                    ringTwoAlpha = 185;
                }
                scaleView2.setiAlpha(ringTwoAlpha);
                scaleView2.setRadius(ringTwoRadius);
                scaleView2.setThickness(ringTwoThickness);
                ringTwoHandler.postDelayed(this, 20);
            }
        };
        // Rings two and three run the same cycle but start 1.5 s and 3 s later, so they trail the
        // first ring.
        ringTwoHandler.postDelayed(ringTwoAnimator, 1500);

        ringThreeHandler = new Handler();
        ringThreeAnimator = new Runnable() {
            @Override
            public void run() {
                ringThreeRadius = ringThreeRadius + 2;
                if (ringThreeRadius % 6 == 0) {
                    ringThreeThickness = ringThreeThickness - 0.25f;
                    ringThreeAlpha = ringThreeAlpha - 4;
                }
                if (ringThreeThickness < 0.2f) {
                    ringThreeThickness = 10f;
                    ringThreeRadius = 0;
                    ringThreeAlpha = 185;
                }
                scaleView3.setiAlpha(ringThreeAlpha);
                scaleView3.setRadius(ringThreeRadius);
                scaleView3.setThickness(ringThreeThickness);
                ringThreeHandler.postDelayed(this, 20);
            }
        };
        ringThreeHandler.postDelayed(ringThreeAnimator, 3000);
    }

    @Override
    protected void onResume() {
        // The rings restart on every resume because onPause removes their runnables.
        startRingAnimations();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the ring runnables are stopped here; the scan loop, the ping rounds and the timeout
        // go on while the screen is paused.
        ringOneHandler.removeCallbacks(ringOneAnimator);
        ringTwoHandler.removeCallbacks(ringTwoAnimator);
        ringThreeHandler.removeCallbacks(ringThreeAnimator);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the timeout, the scan loop and the ping rounds, so none of them
        // starts pinging or opens the next screen afterwards.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        evaluationDone = true;
        pinger.setListener(null);
        super.onDestroy();
    }
}
