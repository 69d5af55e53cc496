/*
 * Runs a router test screen. After a 2-second delay it starts a Wi-Fi scan, gathers ping,
 * site-timing and link data on a background thread, and starts a 28-second countdown that animates
 * a percentage and five step labels. The percentage is driven by the timer, not by the probes.
 * When the countdown ends, the collected JSON and the identified model go to RouterScoreReq, and
 * the screen shows the returned score or a failure panel. Scores are cached in AppState, so a
 * launch with the "show_score" extra skips the test and shows them directly. Sharing builds a
 * header image plus a capture of the detail list and sends it through a chooser.
 */
package cool.pang.running_router;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.model.Response;

import cool.dong.router.R;
import cool.pang.running_router.bgService.RouterPingTest;
import cool.pang.running_router.bgService.SiteTimeProbe;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.net.JsonCallback;
import cool.pang.running_router.net.RouterScoreReq;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.BitmapUtil;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.util.ShareImageUtils;
import cool.pang.running_router.util.StatusBarUtils;
import cool.pang.running_router.view.ColorArcProgressBar;
import cool.pang.running_router.view.DetailParamsView;
import cool.pang.running_router.view.TestRouterBgAnimation;
import cool.pang.running_router.widget.LoadingDialog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRouterActivity extends NBaseActivity {

    public static final String TAG = TestRouterActivity.class.getSimpleName();
    public static final boolean IS_DEBUG = false;
    public static final boolean IS_TEST_MODE = false;

    /**
     * Diagnostics built by collectDiagnostics on a worker thread. It stays null until every probe
     * there has returned, and onFinish sends an empty string if it is still null at that time.
     */
    private JSONObject testResult;
    private WifiManager wifiManager;


    private RelativeLayout leftIconLayout, rightIconLayout;
    private TextView titleView;
    private ColorArcProgressBar progressBar;
    private DetailParamsView detailParamsView;
    private TextView testStep0Text, testStep1Text, testStep2Text, testStep3Text, testStep4Text, testStep5Text;
    private TextView percentText, totalScoreText, routerNameText, commentText;
    private CountDownTimer countDownTimer;
    /**
     * Percent shown in the ring, changed only in onTick. The step switch there needs it to land
     * exactly on 4, 20, 39, 67 and 81.
     */
    private int progressValue = 0;
    private LoadingDialog loadingDialog;
    private TestRouterBgAnimation bgAnimation;

    /**
     * Created while the activity is constructed on the main thread, so the delayed runnables
     * posted here run on the UI thread. These are the icon reveals and the 2-second test start.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.activity_test_router, null);
        // Pads the top by the status bar height stored in MainActivity, so the layout starts below
        // the bar.
        contentView.setPadding(0, MainActivity.statusBarHeight, 0, 0);
        setContentView(contentView);
        initViews();

        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // When show_score is true, only the score cached in AppState by an earlier run is
        // displayed, and the method returns before any scan, timer or request. If showScoreResult
        // throws, the catch skips that return and a normal test run follows.
        try {
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra("show_score", false)) {
                    showScoreResult(AppState.routerScore);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        startScanAndTimer();

        // The startup request sends the model with an empty wifi info string and isCheckOnly set.
        // Its success is ignored, and its failure only reveals the network-error view. The scoring
        // request is sent later from the timer's onFinish.
        requestScore(AppState.identifiedModel, "", true);
    }

    /**
     * Every view set as content also gets the dark status bar colour, and its root child is marked
     * to fit system windows. The SDK check guards setFitsSystemWindows, which needs Ice Cream
     * Sandwich or later.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        StatusBarUtils.setStatusBarColor(this, Color.parseColor("#1F2641"), 0, false);
        ViewGroup contentRoot = findViewById(android.R.id.content);
        View rootLayout = contentRoot.getChildAt(0);
        if (rootLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rootLayout.setFitsSystemWindows(true);
        }
    }

    private void initViews() {
        bgAnimation = findViewById(R.id.animation);
        commentText = findViewById(R.id.tv_comment);
        routerNameText = findViewById(R.id.tv_router_name);
        routerNameText.setText(ShareImageUtils.getShareText(this));
        titleView = findViewById(R.id.tv_title);
        leftIconLayout = findViewById(R.id.rl_left_icon);
        rightIconLayout = findViewById(R.id.rl_right_icon);
        leftIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestRouterActivity.this.finish();
            }
        });

        testStep0Text = findViewById(R.id.tv_test_up_0);
        // Each step label carries its position out of five. Step 5 holds the completion text and
        // is made visible only in onFinish.
        testStep0Text.setText(getString(R.string.router_test_1) + " (1/5)");
        testStep1Text = findViewById(R.id.tv_test_up_1);
        testStep2Text = findViewById(R.id.tv_test_up_2);
        testStep3Text = findViewById(R.id.tv_test_up_3);
        testStep4Text = findViewById(R.id.tv_test_up_4);
        testStep5Text = findViewById(R.id.tv_test_up_5);
        testStep1Text.setText(getString(R.string.router_test_2) + " (2/5)");
        testStep2Text.setText(getString(R.string.router_test_3) + " (3/5)");
        testStep3Text.setText(getString(R.string.router_test_4) + " (4/5)");
        testStep4Text.setText(getString(R.string.router_test_5) + " (5/5)");
        testStep5Text.setText("测试完成");

        // The font is loaded from assets once and shared by the percent value, its unit and the
        // total score.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font_din_alternate_bold.ttf");
        percentText = findViewById(R.id.tv_percent_value);
        percentText.setTypeface(typeface);
        TextView iconText = findViewById(R.id.ic_percent_unit);
        iconText.setTypeface(typeface);
        totalScoreText = findViewById(R.id.tv_total_score);
        totalScoreText.setTypeface(typeface);

        detailParamsView = findViewById(R.id.detail_params_list);
        progressBar = findViewById(R.id.progress_bar);

        // The timer is created only once here. startScanAndTimer starts it, and onDestroy cancels
        // and clears it.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(28000, 400) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks can still arrive while the activity is finishing, because the timer is
                    // cancelled only in onDestroy. This check stops view updates in that window.
                    if (isFinishing()) return;
                    // With about 70 ticks (28000 / 400), the progress goes 4, 8, 12, then +1 to
                    // 25, then +7 to 60, then +1. It reaches 20 on tick 11, 39 on tick 18, 67 on
                    // tick 28, 81 on tick 42 and 99 on tick 60.
                    if (progressValue < 9) {
                        progressValue += 4;
                    } else if (progressValue < 25) {
                        progressValue += 1;
                    } else if (progressValue < 60) {
                        progressValue += 7;
                    } else {
                        progressValue += 1;
                    }

                    // Values above 99 are never shown, so the ring holds at 99 for the last few
                    // ticks. onFinish sets 100.
                    if (progressValue <= 99) {
                        percentText.setText(String.valueOf(progressValue));
                        progressBar.setCurrentValues(progressValue);
                        // Each case matches one exact value, so a change to the increments above
                        // can skip a step entirely. The steps fire in the order 4, 20, 39, 67, 81.
                        switch (progressValue) {
                            case 4:
                                testStep0Text.setText(getString(R.string.router_test_1) + " (1/5)");
                                break;

                            case 20:
                                // The icon reveal waits 600 ms, the same length as the slide
                                // animations, so the icons appear after the labels have settled.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFirstStepIconsVisibility(View.VISIBLE);
                                    }
                                }, 600);
                                testStep0Text.setText(getString(R.string.finish_router_test_1));
                                testStep1Text.setVisibility(View.VISIBLE);
                                animateStepTransition(null, testStep0Text, testStep1Text);
                                break;
                            case 39:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setSecondStepIconsVisibility(View.VISIBLE);
                                    }
                                }, 600);
                                testStep1Text.setText(getString(R.string.finish_router_test_2));
                                testStep2Text.setVisibility(View.VISIBLE);
                                animateStepTransition(testStep0Text, testStep1Text, testStep2Text);
                                break;
                            case 67:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setThirdStepIconsVisibility(View.VISIBLE);
                                    }
                                }, 600);
                                testStep2Text.setText(getString(R.string.finish_router_test_3));
                                testStep3Text.setVisibility(View.VISIBLE);
                                animateStepTransition(testStep1Text, testStep2Text, testStep3Text);
                                // Each finished step pushes the older labels down by one 42 dp
                                // slot. The from value of slideStepView must equal the label's
                                // current offset. Label 0 went 0→42 at 20 and 42→84 at 39, so it
                                // now goes 84→126.
                                slideStepView(testStep0Text, 84, 126);
                                break;
                            case 81:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setFourthStepIconsVisibility(View.VISIBLE);
                                    }
                                }, 600);
                                testStep3Text.setText(getString(R.string.finish_router_test_4));
                                testStep4Text.setVisibility(View.VISIBLE);
                                animateStepTransition(testStep2Text, testStep3Text, testStep4Text);
                                // Both older labels move one more slot: label 1 from 84 to 126 dp,
                                // and label 0 from 126 to 168 dp.
                                slideStepView(testStep1Text, 84, 126);
                                slideStepView(testStep0Text, 126, 168);
                                break;
                            default:
                                break;
                        }

                    }

                }

                @Override
                public void onFinish() {
                    // Runs once when the 28 s are over. It completes step five and shifts the
                    // three oldest labels to 126, 168 and 210 dp.
                    Log.d(TAG, "======timer onFinish=====");
                    percentText.setText("100");
                    progressBar.setCurrentValues(100);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setFifthStepIconsVisibility(View.VISIBLE);
                        }
                    }, 600);
                    testStep4Text.setText(getString(R.string.finish_router_test_5));
                    testStep5Text.setVisibility(View.VISIBLE);
                    animateStepTransition(testStep3Text, testStep4Text, testStep5Text);
                    slideStepView(testStep2Text, 84, 126);
                    slideStepView(testStep1Text, 126, 168);
                    slideStepView(testStep0Text, 168, 210);
                    // Sends the real scoring request with isCheckOnly false. An empty string goes
                    // out if collectDiagnostics has not yet assigned testResult.
                    requestScore(AppState.identifiedModel, testResult != null ? testResult.toString() : "", false);
                }
            };
        }
    }


    /**
     * Advances the label stack by one 42 dp slot, with all animations running 600 ms in parallel.
     * The finished middle label moves from 0 to 42 dp and fades from #EEEEEE to #738CBF. The new
     * label slides in from -42 dp to 0. The previous label, if not null, moves from 42 to 84 dp.
     */
    private void animateStepTransition(TextView animateDownView, TextView middleView, TextView animateUpView) {
        final ObjectAnimator animUpToCenter = ObjectAnimator.ofFloat(middleView, "translationY", 0, DensityUtil.dpToPx(this, 42));
        animUpToCenter.setDuration(600);
        final ObjectAnimator animDownToCenter = ObjectAnimator.ofFloat(animateUpView, "translationY", -DensityUtil.dpToPx(this, 42), 0);
        animDownToCenter.setDuration(600);

        final ObjectAnimator animTextColor = ObjectAnimator.ofInt(middleView, "textColor", new int[]{Color.parseColor("#EEEEEE"), Color.parseColor("#738CBF")});
        animTextColor.setDuration(600);
        // textColor is a packed ARGB int, so ArgbEvaluator interpolates each channel. Plain int
        // interpolation would blend the channels' bits into wrong colours.
        animTextColor.setEvaluator(new ArgbEvaluator());

        if (animateDownView != null) {
            final ObjectAnimator animDown = ObjectAnimator.ofFloat(animateDownView, "translationY", DensityUtil.dpToPx(TestRouterActivity.this, 42), DensityUtil.dpToPx(TestRouterActivity.this, 84));
            animDown.setDuration(600);
            animDown.start();
        }

        animDownToCenter.start();
        animUpToCenter.start();
        animTextColor.start();
    }

    /**
     * Moves one label between two dp offsets in 600 ms and ignores null. It handles labels older
     * than the three that animateStepTransition moves.
     */
    private void slideStepView(TextView stepView, int from, int to) {
        if (stepView != null) {
            final ObjectAnimator anim = ObjectAnimator.ofFloat(stepView, "translationY", DensityUtil.dpToPx(TestRouterActivity.this, from), DensityUtil.dpToPx(TestRouterActivity.this, to));
            anim.setDuration(600);
            anim.start();
        }
    }

    /**
     * Shows or hides the ic_mid_line and ic_step_down views of step one. The four helpers below do
     * the same for steps two to five with their own ids.
     */
    private void setFirstStepIconsVisibility(int visibility) {
        findViewById(R.id.ic_mid_line).setVisibility(visibility);
        findViewById(R.id.ic_step_down).setVisibility(visibility);
    }

    private void setSecondStepIconsVisibility(int visibility) {
        findViewById(R.id.ic_mid_line_3).setVisibility(visibility);
        findViewById(R.id.ic_step_down_3).setVisibility(visibility);
    }

    private void setThirdStepIconsVisibility(int visibility) {
        findViewById(R.id.ic_mid_line_4).setVisibility(visibility);
        findViewById(R.id.ic_step_down_4).setVisibility(visibility);
    }

    private void setFourthStepIconsVisibility(int visibility) {
        findViewById(R.id.ic_mid_line_5).setVisibility(visibility);
        findViewById(R.id.ic_step_down_5).setVisibility(visibility);
    }

    private void setFifthStepIconsVisibility(int visibility) {
        findViewById(R.id.ic_mid_line_6).setVisibility(visibility);
        findViewById(R.id.ic_step_down_6).setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //朦层虚拟按键
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Runs on every resume: the fullscreen flag is cleared and layout without limits is added
        // again.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops any further ticks. Clearing the field makes the null check in
        // startScanAndTimer skip a start that is still pending.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * After 2 s, the scan, the diagnostics thread and the countdown start together.
     * collectDiagnostics returns at once, so the probes run alongside the timer. They must finish
     * within the 28 s for their data to be sent.
     */
    private void startScanAndTimer() {

        if (AppState.identifyState != -1) {
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
                collectDiagnostics();
                if (countDownTimer != null) {
                    countDownTimer.start();
                }
            }
        }, 2000);
    }

    /**
     * Both score calls go through here, and isCheckOnly chooses how the reply is handled. The
     * startup check ignores success and shows tv_network_error on error. The final call either
     * caches and shows the score, or toasts and closes, or on a request error shows the failure
     * panel.
     */
    private void requestScore(String model, String wifiInfo, boolean isCheckOnly) {
        RouterScoreReq.request(model, wifiInfo, new JsonCallback<RouterScoreReq.Bean>() {
            @Override
            public void onSuccess(Response<RouterScoreReq.Bean> response) {
                if (isCheckOnly) return;

                // A missing response or body, a non-zero errno, or null data each end the test
                // with the same toast and finish.
                if (response == null
                        || response.body() == null) {
                    Toast.makeText(TestRouterActivity.this, "路由器测试出现异常, 请重试", Toast.LENGTH_LONG).show();
                    TestRouterActivity.this.finish();//退出测试

                } else {
                    final RouterScoreReq.Bean bean = response.body();
                    if (bean != null && bean.errno == 0) {
                        final RouterScoreReq.Score score = bean.data;

                        if (score != null) {
                            Log.d(TAG, "score = " + score.total_score);
                            // The score is cached in AppState so that reopening with "show_score"
                            // can show it without retesting. scoreFailed takes score.failed, which
                            // shareResult uses to choose the share text.
                            AppState.routerScore = score;
                            AppState.scoreFailed = score.failed;
                            showScoreResult(score);
                        } else {
                            Toast.makeText(TestRouterActivity.this, "路由器测试出现异常, 请重试", Toast.LENGTH_LONG).show();
                            TestRouterActivity.this.finish();//退出测试
                        }
                    } else {
                        Toast.makeText(TestRouterActivity.this, "路由器测试出现异常, 请重试", Toast.LENGTH_LONG).show();
                        TestRouterActivity.this.finish();//退出测试
                    }
                }
            }

            @Override
            public void onError(Response<RouterScoreReq.Bean> response) {
                super.onError(response);
                if (isCheckOnly) {
                    findViewById(R.id.tv_network_error).setVisibility(View.VISIBLE);
                } else {
                    showScoreFailed();
                }
            }
        });
    }

    /**
     * Switches to the result panel with a fixed score text and stores the same value, parsed, in
     * AppState.testScore. Unlike showScoreResult, it leaves the background animation running and
     * gives detailParamsView no data.
     */
    private void showPlaceholderResult() {
        findViewById(R.id.rl_step_one).setVisibility(View.GONE);
        findViewById(R.id.rl_step_hint).setVisibility(View.GONE);
        findViewById(R.id.rl_step_two).setVisibility(View.VISIBLE);
        commentText.setVisibility(View.VISIBLE);
        totalScoreText.setText("22222");
        try {
            AppState.testScore = Integer.valueOf("22222");
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleView.setVisibility(View.GONE);
        rightIconLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        };
        rightIconLayout.setOnClickListener(listener);
        findViewById(R.id.btn_bottom).setOnClickListener(listener);
        detailParamsView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops and hides the background animation and swaps the test panel for the result panel. It
     * fills the score, the first description and the detail list, and wires the right icon and the
     * bottom button to shareResult. It reads score.desc directly, so score must arrive with desc
     * set.
     */
    private void showScoreResult(RouterScoreReq.Score score) {
        bgAnimation.stopAnimations();
        bgAnimation.setVisibility(View.GONE);
        findViewById(R.id.rl_step_one).setVisibility(View.GONE);
        findViewById(R.id.rl_step_hint).setVisibility(View.GONE);
        findViewById(R.id.rl_step_two).setVisibility(View.VISIBLE);
        commentText.setVisibility(View.VISIBLE);
        totalScoreText.setText(score.total_score);
        commentText.setText(score.desc.desc1);
        // total_score is a string. If it is not an integer, the exception skips the remaining
        // assignments, so scoreComment and scoreHint keep their earlier values.
        try {
            AppState.testScore = Integer.valueOf(score.total_score);
            AppState.scoreComment = score.desc.desc1;
            AppState.scoreHint = score.desc.desc2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleView.setVisibility(View.GONE);
        rightIconLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        };
        rightIconLayout.setOnClickListener(listener);
        findViewById(R.id.btn_bottom).setOnClickListener(listener);
        detailParamsView.setVisibility(View.VISIBLE);
        detailParamsView.setData(score);
    }

    /**
     * Performs the same panel switch as showScoreResult but sets no score text and gives the
     * detail list no data. Sharing from here uses whatever testScore, scoreComment and scoreHint
     * AppState already holds.
     */
    private void showScoreFailed() {
        bgAnimation.stopAnimations();
        bgAnimation.setVisibility(View.GONE);
        findViewById(R.id.rl_step_one).setVisibility(View.GONE);
        findViewById(R.id.rl_step_hint).setVisibility(View.GONE);
        findViewById(R.id.rl_step_two).setVisibility(View.VISIBLE);
        commentText.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        rightIconLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_bottom).setVisibility(View.VISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareResult();
            }
        };
        rightIconLayout.setOnClickListener(listener);
        findViewById(R.id.btn_bottom).setOnClickListener(listener);
        detailParamsView.setVisibility(View.VISIBLE);
    }

    /**
     * Captures detailParamsView on the UI thread, between beforeCapture and afterCapture. It then
     * builds and saves the image on a new thread and returns to the UI thread to send it.
     */
    private void shareResult() {

        // The dialog is created once and reused for later shares. It is dismissed only in the UI
        // callback once saving is done.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.setCancelable(true);
        loadingDialog.show();

        detailParamsView.beforeCapture();
        final Bitmap screenshot = BitmapUtil.captureView(this, detailParamsView);
        detailParamsView.afterCapture();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The AppState score and texts are read on the worker thread, as they stand when
                // the thread runs.
                final String leftText = String.valueOf(AppState.testScore);
                String rightText = AppState.scoreComment;
                // When scoreFailed is 1 (score.failed), the share image shows scoreHint instead of
                // scoreComment.
                if (AppState.scoreFailed == 1) {
                    rightText = AppState.scoreHint;
                }
                Bitmap topBitmap = ShareImageUtils.createShareImage(TestRouterActivity.this, leftText, rightText);
                // Stacks the header image above the captured list. All three bitmaps are recycled
                // only after saveBitmap has written the combined one.
                final Bitmap shareImage = ShareImageUtils.concatVertical(topBitmap, screenshot);
                final String imagePath = ShareImageUtils.saveBitmap(TestRouterActivity.this, shareImage);
                topBitmap.recycle();
                screenshot.recycle();
                shareImage.recycle();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        Intent share_intent = new Intent();
                        share_intent.setAction(Intent.ACTION_SEND);

                        // A null or empty path falls back to a plain-text share. An existing file
                        // is attached as a file Uri with type image/jpg.
                        if (imagePath == null || imagePath.equals("")) {
                            share_intent.setType("text/plain");
                        } else {
                            File file = new File(imagePath);
                            if (file != null && file.exists() && file.isFile()) {
                                share_intent.setType("image/jpg");
                                Uri u = Uri.fromFile(file);
                                share_intent.putExtra(Intent.EXTRA_STREAM, u);
                            }
                        }
                        share_intent.putExtra(Intent.EXTRA_SUBJECT, "懂路由——专业的路由器评测APP");
                        // NEW_TASK is set on the send intent before it is wrapped in the chooser
                        // titled with the share label.
                        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(share_intent, "分享到"));
                    }
                });
            }
        }).start();
    }


    /**
     * Runs three probes one after another on a new thread and returns immediately. The ping result
     * is parsed as an object under "ping" and the site timings as an array under "curl". Each
     * parse has its own try, so bad output from one probe drops only its key. testResult is
     * assigned only after every key has been added.
     */
    public void collectDiagnostics() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject checkJson = new JSONObject();

                String pingJson = new RouterPingTest(getApplicationContext()).measureLoss();
                Logger.debug("StartTestRouter", "ping test s= " + pingJson);

                try {
                    checkJson.put("ping", new JSONObject(pingJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SiteTimeProbe siteProbe = new SiteTimeProbe();
                String curlArray = siteProbe.buildHostTimesJson();
                Logger.debug("StartTestRouter", "curl test s= " + curlArray);
                try {
                    checkJson.put("curl", new JSONArray(curlArray));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final WifiInfoCollector collector = new WifiInfoCollector(getApplicationContext());

                // Link speed and RSSI are read from WifiInfoCollector and stored as plain ints
                // under "linkSpeed" and "rssi".
                final int linkSpeed = collector.getLinkSpeed();
                final int rssi = collector.getRssi();

                Logger.debug("StartTestRouter", "linkSpeed s= " + linkSpeed + " rssi=" + rssi);

                try {
                    checkJson.put("linkSpeed", linkSpeed);
                    checkJson.put("rssi", rssi);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                testResult = checkJson;

                Logger.debug("StartTestRouter", "chekcJson =" + String.valueOf(testResult));
                Log.d(TAG, "test finished =======================================================");
            }
        }).start();
    }
}
