/*
 * Guides the user while a background service measures the signal. It starts DetectionDataService
 * with a "first" or "second" action, loops a sliding arrow with frame images, and reacts to three
 * broadcast actions. Shake broadcasts drive vibration when the level changes. Warning broadcasts
 * set the hint text and switch the arrow between two three-frame cycles. A ping broadcast, or a
 * 10-second fallback timer, starts PingTestService and moves on to StayHereTestActivity;
 * pingStarted lets that hand-off happen once, whichever trigger comes first. onResume starts the
 * arrow loops and onPause stops the frame loop. onDestroy cancels the timer, unregisters the
 * receiver and stops the service if it was started with "second".
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.bgService.PingTestService;
import cool.pang.running_router.util.VibrateUtils;
import cool.pang.running_router.type.AppState;

public class GuideUserMoveActivity extends BaseActivity {

    public static final String TAG = GuideUserMoveActivity.class
            .getSimpleName();
    private Intent intent;
    private SignalReceiver signalReceiver;
    private ImageView arrow;
    /**
     * Values of the "level" extra in a Shake_Action broadcast; a missing extra counts as
     * LEVEL_NONE.
     */
    static final int LEVEL_MILD = 1;
    static final int LEVEL_STRONG = 2;
    static final int LEVEL_NONE = 0;

    /**
     * Frames 1 to 3 and 4 to 6 form two separate image cycles; the warning handler jumps to 1 or 4
     * to pick one.
     */
    static final int ARROW_FRAME_1 = 1;
    static final int ARROW_FRAME_2 = 2;
    static final int ARROW_FRAME_3 = 3;
    static final int ARROW_FRAME_4 = 4;
    static final int ARROW_FRAME_5 = 5;
    static final int ARROW_FRAME_6 = 6;

    /**
     * Ping测试是否已经开始
     */

    private boolean pingStarted = false;

    private Intent pingIntent;
    // 箭头帧
    static int arrowFrame = ARROW_FRAME_1;

    /**
     * -1 matches no level, so the first Shake_Action always acts unless LEVEL_STRONG has already
     * fired.
     */
    private int lastLevel = -1;
    /**
     * Once LEVEL_STRONG sets it, it stays true for this instance and every later shake broadcast
     * is ignored.
     */
    private boolean levelTwoTriggered = false;
    // 上一次的警告状态
    static public int lastWarningState = 0;
    // 当前的警告级别等级
    static public int currentWarningState = 0;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_user_move);

        // 如果是初次扫描，告诉服务这是第一次扫描
        if (!AppState.scanning) {
            // First scan of a test: the service gets "first" and AppState.scanning is set, so a
            // later visit sends "second".
            Intent serviceIntent = new Intent(this, DetectionDataService.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "first");
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);

            AppState.scanning = true;
        } else {
            // Only this intent is kept in the field, so onDestroy calls stopService only when this
            // branch ran.
            intent = new Intent(this, DetectionDataService.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "second");
            intent.putExtras(bundle);
            startService(intent);
        }

        signalReceiver = new SignalReceiver();
        // The filter comes from BaseActivity; onReceive checks each action itself.
        registerReceiver(signalReceiver, super.getActionFilter());

        arrow = findViewById(R.id.arrow);

        // Fallback: if no ping broadcast arrives within 10 seconds, startPingTask moves on anyway.
        handler.postDelayed(startPingTask, 10000);

    }

    private Handler handler = new Handler();
    private Runnable startPingTask = new Runnable() {
        // Shares the pingStarted guard with the STARTING_FIRST_PING_ACTION branch, so only the
        // first of the two starts the ping service and the next screen.
        public void run() {
            // Ping尚未开始时，启动Ping测试并跳转
            if (!pingStarted) {
                pingStarted = !pingStarted;
                pingIntent = new Intent(
                        GuideUserMoveActivity.this,
                        PingTestService.class);
                startService(pingIntent);
                startActivity(new Intent(GuideUserMoveActivity.this,
                        StayHereTestActivity.class));
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                finish();
            }
        }
    };


    private Handler arrowHandler;

    private void startArrowAnimation() {
        // clearAnimation drops a slide left from before a pause. animateArrowOut then starts the
        // out/in chain, which keeps itself going through its listeners.
        arrow.clearAnimation();

        // A new Handler is made on each call; its frame loop reposts itself until onPause
        // removes it, so only one frame loop runs.
        arrowHandler = new Handler();
        animateArrowOut();
        arrowHandler.postDelayed(new Runnable() {
            public void run() {
                // Frames advance every 300 ms. From 1 the images go 01, 02, 03, and frame 3 sets
                // arrowFrame to 0 so the increment gives 1 again. Frame 6 sets it to 3, so the
                // increment gives 4, looping 04, 05, 06. A value outside 1 to 6 sets no image and
                // just counts up.
                switch (arrowFrame) {
                    case ARROW_FRAME_1:
                        arrow.setImageResource(R.drawable.arrows01);
                        break;
                    case ARROW_FRAME_2:
                        arrow.setImageResource(R.drawable.arrows02);
                        break;
                    case ARROW_FRAME_3:
                        arrow.setImageResource(R.drawable.arrows03);
                        arrowFrame = ARROW_FRAME_1 - 1;
                        break;

                    case ARROW_FRAME_4:
                        arrow.setImageResource(R.drawable.arrows04);
                        break;
                    case ARROW_FRAME_5:
                        arrow.setImageResource(R.drawable.arrows05);
                        break;
                    case ARROW_FRAME_6:
                        arrow.setImageResource(R.drawable.arrows06);
                        arrowFrame = ARROW_FRAME_3;
                        break;
                }

                arrowFrame++;
                arrowHandler.postDelayed(this, 300);
            }
        }, 300);

    }

    public class SignalReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent receivedIntent) {

            if (receivedIntent.getAction().equals("Shake_Action")) {
                int level = receivedIntent.getIntExtra("level", LEVEL_NONE);// 可根据需要进行设置不同的震动级别

                // 只需要在level变化的时候进行震动指示
                if (lastLevel == level || levelTwoTriggered) {
                    // A repeated level only records lastLevel, so vibration changes only on a new
                    // level; e.g. levels 0, 1, 1, 2, 1 act on 0, 1 and 2 and ignore the rest.
                    lastLevel = level;
                    return;
                }
                switch (level) {
                    case LEVEL_NONE:
                        VibrateUtils.cancelVibration(context);
                        break;
                    case LEVEL_MILD:
                        VibrateUtils.cancelVibration(context);
                        // Each case calls cancelVibration first. The mild level passes the pattern
                        // {500, 500} with the flag true; the strong level calls vibrate with 2000
                        // instead.
                        VibrateUtils.vibratePattern(context, new long[]{500, 500},
                                true);
                        break;
                    case LEVEL_STRONG:
                        levelTwoTriggered = true;

                        VibrateUtils.cancelVibration(context);
                        VibrateUtils.vibrate(context, 2000);
                        break;
                    default:
                        VibrateUtils.cancelVibration(context);
                        break;
                }
                lastLevel = level;
            } else if (receivedIntent.getAction().equals("CLOSE_WARNING")) {

                // The key is spelled "close_warnning" and must match the sender's key exactly.
                String close = receivedIntent.getStringExtra("close_warnning");
                currentWarningState = 1;

                // currentWarningState is 1 for any warning and is raised to 2 for the one prompt
                // string compared below. The arrow jumps cycles only when the state differs from
                // lastWarningState, so repeated warnings leave the cycle running. The states and
                // arrowFrame are static and carry over to a later instance.
                if (lastWarningState != currentWarningState && !close.equals("请您远离路由器一点")) {
                    arrowFrame = ARROW_FRAME_1;
                    lastWarningState = currentWarningState;
                }
                // 设置文案的提示
                TextView hint = findViewById(R.id.tip2);
                hint.setText(close);

                // 是否过于靠近......
                if (close.equals("请您远离路由器一点")) {
                    currentWarningState = 2;

                    if (lastWarningState != currentWarningState) {
                        arrowFrame = ARROW_FRAME_4;
                        lastWarningState = currentWarningState;
                    }
                }

            } else if (receivedIntent.getAction().equals(
                    "STARTING_FIRST_PING_ACTION")) {// 第一次启动Ping
                // Same guarded hand-off as startPingTask; whichever runs first sets pingStarted
                // and the other does nothing.
                if (!pingStarted) {
                    pingStarted = !pingStarted;
                    pingIntent = new Intent(
                            GuideUserMoveActivity.this,
                            PingTestService.class);
                    startService(pingIntent);
                    startActivity(new Intent(GuideUserMoveActivity.this,
                            StayHereTestActivity.class));
                    overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                    finish();
                }
            }
        }

    }

    /**
     * @Method: animateArrowOut
     * @Description: 箭头移出动画
     */

    public void animateArrowOut() {
        // When the out slide ends it calls animateArrowIn, whose end calls this again, so the two
        // slides alternate.
        Animation outAnim = AnimationUtils.loadAnimation(this,
                R.anim.move_sign_out);
        arrow.startAnimation(outAnim);
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画播放结束
                animateArrowIn();
            }
        };
        outAnim.setAnimationListener(listener);
    }

    /**
     * @Method: animateArrowIn
     * @Description: 箭头移入动画
     */

    public void animateArrowIn() {
        Animation inAnim = AnimationUtils
                .loadAnimation(this, R.anim.move_sign_in);
        arrow.startAnimation(inAnim);
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateArrowOut();
            }
        };
        inAnim.setAnimationListener(listener);
    }

    protected void onResume() {
        // 启动动画
        startArrowAnimation();
        super.onResume();
    }

    protected void onPause() {
        // Stops the frame loop; the next onResume makes a new Handler and loop. The slide
        // animations are not stopped here.
        arrowHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    protected void onDestroy() {
        // Cancels the 10-second fallback so it cannot start the ping service after this screen is
        // gone.
        handler.removeCallbacks(startPingTask);

        if (signalReceiver != null) {
            unregisterReceiver(signalReceiver);

        }

        if (intent != null) {
            stopService(intent);
        }
        super.onDestroy();

    }

}
