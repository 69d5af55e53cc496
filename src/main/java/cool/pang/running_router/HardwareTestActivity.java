/*
 * Runs a timed, animated hardware check screen that steps through CPU, memory, flash and
 * transfer-rate lines taken from AppState, then hands over to the next test screen. onCreate picks
 * a random total length and sets the starting pace from whether hardware data and identification
 * are available. It then posts a Runnable that reposts itself every 10 or 30 ms, advancing the
 * progress bars, the flipper page and the shown text at each threshold. SignalReceiver sets
 * pingStarted, which decides at the end whether PingTestService and StayHereTestActivity start or
 * a Wi-Fi scan and GuideUserMoveActivity. onDestroy unregisters the receiver and drops pending
 * ticks.
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cool.dong.router.R;
import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.bgService.PingTestService;
import cool.pang.running_router.bgService.QueryHardwareService;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.widget.MemoryBar;
import cool.pang.running_router.widget.ProgressCircle;

import java.util.Random;

/**
 * 本类主要作用是展示应用检测路由器硬件部分的测试过程，包括cpu，内存，闪存和传输速率四个部分。
 */
public class HardwareTestActivity extends BaseActivity{

    public static final String TAG = HardwareTestActivity.class.getSimpleName();
    private MemoryBar memoryBar;
    private TextView labelText;
    private ProgressCircle progressCircle;
    private ViewFlipper viewFlipper;
    private TextView stepText, showText;
    protected WifiManager wifiManager;
    private Intent pingIntent;
    private View scanLine;
    private SignalReceiver signalReceiver;
    /**
     * Total tick count of the run: the sum of four randomly picked increments, so between 400 and
     * 1600.
     */
    private int maxProgress = 0;
    /**
     * Current tick; a step only advances when this equals a threshold exactly.
     */
    private int progress = 0;
    /**
     * One display line per step, indexed by stepIndex; rebuilt in the loop once cpuMhz turns
     * non-zero so it carries values that arrive late.
     */
    private String[] infoTexts;

    // 0 : 正常, -1 : 等待硬件数据, -2 : 数据不可用
    private int state = 0;
    /**
     * Index into stepLabels, infoTexts and thresholds; starts at 0 and the loop raises it to 3 at
     * most.
     */
    private int stepIndex = 0;
    private Handler handler = null;
    private String[] stepLabels = { "CPU", "内存", "闪存", "传输速率" };
    /**
     * Candidate step lengths in ticks; each step draws one at random.
     */
    private int[] increments = { 100, 200, 300, 400 };
    /**
     * Cumulative tick counts at which each step ends; filled in onCreate and strictly increasing.
     */
    private int[] thresholds = new int[4];
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Set by SignalReceiver when the first ping broadcast arrives and never cleared; read at the
     * end of the run to choose the next screen.
     */
    private boolean pingStarted = false;
    /**
     * Guards the end-of-run branch so services and activities are started at most once.
     */
    private boolean  navigated = false;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_hardware);

        AppState.testedBssid = new WifiInfoCollector(getApplicationContext()).getBssid();

        // Hardware data is queried in the background only when identifyState is set and no router
        // model is known yet. Until it arrives, the slower -1 pace is used.
        if (AppState.identifyState != -1 && (AppState.currentRouter == null || AppState.currentRouter.getModel() == null)) {
            this.state = -1;
            startService(new Intent(this, QueryHardwareService.class));
        }

        // Builds running totals: picks of 200, 100, 400, 300 give thresholds 200, 300, 700, 1000
        // and maxProgress 1000, so the last threshold always equals maxProgress.
        for (int i = 0; i < thresholds.length; i ++) {
            maxProgress += increments[random.nextInt(increments.length)];
            thresholds[i] = maxProgress;
        }

        stepText = findViewById(R.id.test_item_step);
        showText = findViewById(R.id.test_hard_show);
        labelText = findViewById(R.id.test_hard_label);
        labelText.setText("正在测试路由器" + stepLabels[stepIndex]);
        // Built from whatever AppState holds now; the loop replaces these lines once it sees
        // cpuMhz set.
        infoTexts = new String[] {
                AppState.cpuName + "处理器   " + AppState.cpuMhz + "MHz",
                "内存大小为：" + AppState.ramMb + "MB",
                "闪存大小为：" + AppState.flashMb + "MB",
                "无线传输速率为：" +  AppState.wifiRateMbps + " Mbps"
        };

        // 设置初始状态信息
        if (AppState.cpuMhz != 0) {
            showText.setText(infoTexts[stepIndex]);
        } else {
            // Missing CPU data switches to the slower -1 pace.
            state = -1;
        }
        // This check runs after the cpuMhz check, so any identifyState other than 1 forces state -2
        // even when the data is present.
        if(AppState.identifyState != 1){
            state = -2;
        }

        // 传递广播通知Fragment
        Intent intent = new Intent();
        intent.setAction(StartTestFragment.DEFAULT_VALUE);
        intent.putExtra("value", "check_hardware");
        sendBroadcast(intent);

        memoryBar = findViewById(R.id.test_progress_bar);
        memoryBar.setMax(maxProgress);

        progressCircle = findViewById(R.id.test_progress_bar2);
        progressCircle.setMax(maxProgress);

        viewFlipper = findViewById(R.id.viewSwitcher1);
        viewFlipper.setInAnimation(this, R.anim.slide_in_left);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
        // Pages change only through showNext at each step boundary, never on a timer.
        viewFlipper.setAutoStart(false);

        // 延时检查点1操作
        handler = new Handler();
        // The first tick runs 10 ms after onCreate; each tick then reposts itself until progress
        // reaches maxProgress.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (progress < maxProgress) {
                    // 如果处理器数据读取进行时遇到错误代码
                    if (AppState.cpuMhz != 0 && state != 0) {
                        state = 0;
                        infoTexts = new String[] {
                                AppState.cpuName + "处理器   " + AppState.cpuMhz + "MHz",
                                "内存大小为：" + AppState.ramMb + "MB",
                                "闪存大小为：" + AppState.flashMb + "MB",
                                "无线传输速率为：" +  AppState.wifiRateMbps + " Mbps"
                        };
                    }
                    // 开始检查点2操作, 判定是否有错误代码
                    if (progress == thresholds[stepIndex]) {
                        // Advancing needs both the router model and cpuMhz. Otherwise the state
                        // drops to -2 and the bar rushes to the end.
                        if (AppState.currentRouter != null && AppState.currentRouter.getModel() != null && AppState.cpuMhz != 0) {
                            // Moves to the next page, label and info line; the counter shows
                            // stepIndex + 1 out of 4.
                            stepIndex ++;
                            viewFlipper.showNext();
                            labelText.setText("正在测试路由器" + stepLabels[stepIndex]);
                            stepText.setText((stepIndex + 1) + "/4");
                            showText.setText(infoTexts[stepIndex]);
                            // Index 3 is reached at thresholds[2]; progress never equals
                            // thresholds[3] inside this branch because that value is maxProgress,
                            // which ends the loop.
                            if (stepIndex == 3) {
                                // 如果硬件测试的所有项检查完毕
                                Log.d(TAG, "start DetectionDataService");
                                handler.removeCallbacks(this);
                                // Runs once, since stepIndex reaches 3 only once, and tells
                                // DetectionDataService to start with action "first".
                                Intent intent = new Intent(HardwareTestActivity.this, DetectionDataService.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("action", "first");
                                intent.putExtras(bundle);
                                startService(intent);
                            }
                        } else {
                            // Missing model or CPU data at a step boundary switches to the
                            // fast-forward -2 pace.
                            state = -2;
                            if (AppState.currentRouter == null && stepIndex != 0) {
                                state = -2;
                                handler.removeCallbacks(this);
                            }
                        }
                    }

                    // 如果获取的数据为正常值
                    if (AppState.currentRouter != null && AppState.currentRouter.getModel() != null && AppState.cpuMhz != 0) {
                        // Complete data restores the normal pace even after a -1 or -2 state, and
                        // refreshes the shown line.
                        state = 0;
                        showText.setText(infoTexts[stepIndex]);
                    }

                    // 正常的进度显示
                    memoryBar.setProgress(progress);
                    progressCircle.setProgress(progress);
                    // Pace per state: 0 adds one tick every 10 ms, -1 adds one tick every 30 ms,
                    // -2 jumps ahead as below.
                    if (state == 0) {
                        progress ++;
                        handler.postDelayed(this, 10);
                    } else if (state == -1) {
                        progress ++;
                        handler.postDelayed(this, 30);
                    } else if (state == -2) {
                        // Marks features as not detected on every tick spent in the -2 state.
                        AppState.featuresDetected = false;
                        // Jumps ten ticks until within the last nine, then steps by one, so
                        // progress lands exactly on maxProgress and never past it: with
                        // maxProgress 1000, 985 goes to 995, then 996 through 1000.
                        if (progress > maxProgress - 10 && progress < maxProgress) {
                            progress ++;
                        } else {
                            progress ++;
                            progress += 9;
                        }
                        memoryBar.setProgress(progress);
                        progressCircle.setProgress(progress);
                        handler.postDelayed(this, 10);
                    }
                } else {
                    // End of the run; nothing is reposted here, so the loop stops after this tick.
                    if (pingStarted) {
                        // 启动静止采集界面
                        if (!navigated) {
                            Log.d(TAG, "start StayHereTestActivity");
                            navigated = !navigated;
                            // The ping service starts together with the stationary test screen.
                            pingIntent = new Intent(HardwareTestActivity.this, PingTestService.class);
                            startService(pingIntent);
                            startActivity(new Intent(HardwareTestActivity.this, StayHereTestActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }
                    } else {
                        if (!navigated) {
                            Log.d(TAG, "start GuideUserMoveActivity");
                            // Starts a Wi-Fi scan before opening the screen that guides the user
                            // to move.
                            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            wifiManager.startScan();
                            startActivity(new Intent(HardwareTestActivity.this, GuideUserMoveActivity.class));
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                            navigated = navigated ? false : true;
                        }
                    }
                }
            }
        }, 10);
        // 注册广播接收者接收PingTest状态
        signalReceiver = new SignalReceiver();
        registerReceiver(signalReceiver, super.getActionFilter());

        // 开始扫描线移动动画
        scanLine = findViewById(R.id.hard_test_scan_line);
        Animation scanLineAnimation = AnimationUtils.loadAnimation(this, R.anim.hard_test_scan_line);
        // The scan line animation starts one second after the screen is created.
        scanLineAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1000);
        scanLine.setAnimation(scanLineAnimation);
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // The result code is ignored; request 50 alone leads back to the main screen.
        if (requestCode == 50) {
            returnToStartTest();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // 退出该Activity并返回至StartTestFragment
    public void returnToStartTest() {
        // Resets shared AppState before opening MainActivity and closing this screen.
        AppState.reset();
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, R.anim.zoom_out_disappear);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (signalReceiver != null) {
            unregisterReceiver(signalReceiver);
        }
        // The progress loop is the only thing posted on this handler; a screen left before the
        // bar fills starts no service or screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public class SignalReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered through the shared filter is ignored.
            if (intent.getAction().equals("STARTING_FIRST_PING_ACTION")) {
                pingStarted = true;
            }
        }
    }

}
