/*
 * Runs the packet-loss test screen. onCreate stops DetectionDataService, builds a 6×6 grid of ball
 * images and registers DelayPingReceiver. onResume starts the ball waves and three expanding
 * rings, and onPause stops the ring loops. A "DelayPingFinish" broadcast turns the average delay
 * and AppState.packetLoss into scores stored in AppState, then starts detectionRunnable. That
 * runnable ticks once a second, starts QuerySoftwareService every tenth tick, and opens
 * FinalResultActivity when AppState.hasWarning is set or after 20 ticks have passed. onDestroy
 * removes that callback, unregisters the receiver and stops PingTestService.
 */
package cool.pang.running_router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cool.dong.router.R;
import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.bgService.PingTestService;
import cool.pang.running_router.bgService.QuerySoftwareService;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.widget.CircleScaleView;

public class LostPacketsTestActivity extends BaseActivity {


	/**
	 * 第几波动画执行完成<br>
	 * 执行完成后标记为true,保证只执行一次
	 */
	private Boolean wave1Done = false;
	private Boolean wave2Done = false;
	private Boolean wave3Done = false;
	private Boolean wave4Done = false;

	/**
	 * 保存动画资源id
	 */
	private int waveAnimRes = R.anim.move_speed_normal;

	private int unusedCounter = 0;
	private int pingResult = 0;
	/**
	 * Set by the first DelayPingFinish broadcast, so detectionRunnable is posted only once however
	 * many broadcasts arrive.
	 */
	private Boolean started = false;
	/**
	 * Counts detectionRunnable ticks and is never reset. Ticks run with values 0 to 20; the next
	 * tick sees 21 and ends the test, about 22 s after the first broadcast.
	 */
	private int elapsedSeconds = 0;

	/**
	 * 圆圈半径(要动态加大) 圆圈的粗细(要动态减小) 圆圈颜色透明度
	 */
	private int ring1Radius = 0;
	private float ring1Thickness = 10;
	private int ring1Alpha = 185;
	private int ring2Radius = 0;
	private float ring2Thickness = 10;
	private int ring2Alpha = 185;
	private int ring3Radius = 0;
	private float ring3Thickness = 10;
	private int ring3Alpha = 185;
	/**
	 * Each ring keeps its own Handler and Runnable so onPause can remove exactly the loop it
	 * posted; these are assigned in startAnimations.
	 */
	private Handler ring1Handler;
	private Runnable ring1Runnable;
	private Handler ring2Handler;
	private Runnable ring2Runnable;
	private Handler ring3Handler;
	private Runnable ring3Runnable;

	/**
	 * 动画小球 view
	 */
	private ImageView[] ballViews;

	private CircleScaleView scaleView1;
	private CircleScaleView scaleView2;
	private CircleScaleView scaleView3;

	float avgDelay;

	private DelayPingReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_lost_shake);
		stopService(new Intent(this, DetectionDataService.class));
		started = false;

		scaleView1 = findViewById(R.id.shake_scale_view1);
		scaleView1.setColor(getResources().getColor(
				R.color.shake_circle_scale_color));
		scaleView2 = findViewById(R.id.shake_scale_view2);
		scaleView2.setColor(getResources().getColor(
				R.color.shake_circle_scale_color));
		scaleView3 = findViewById(R.id.shake_scale_view3);
		scaleView3.setColor(getResources().getColor(
				R.color.shake_circle_scale_color));

		// //////////////开始动画初始化 start/////////////////////
		ballViews = new ImageView[36];
		// 6行 6列
		RelativeLayout parentRly = findViewById(R.id.ballwave);
		// Starts at -1 because i = 0 raises it to 0 before the first ball is placed.
		int row = -1;
		for (int i = 0; i < 36; i++) {
			ballViews[i] = new ImageView(this);
			// Gives the 36 balls distinct view ids, 3000 to 3035.
			ballViews[i].setId(3000 + i);
			ballViews[i].setImageResource(R.drawable.ball);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					DensityUtil.dip2px(this, 35.0F), DensityUtil.dip2px(this, 35.0F));
			if (i % 6 == 0) {
				row++;
			}
			// Example: i = 14 is column 2, row 2, so both margins are 70 dp; at 35 dp per step,
			// the 35 dp balls sit edge to edge.
			layoutParams.leftMargin = DensityUtil.dip2px(this, (i % 6) * 35);
			layoutParams.topMargin = DensityUtil.dip2px(this, (row) * 35);
			parentRly.addView(ballViews[i], layoutParams);
		}

		// 注册接收延迟测试完成广播的接收器
		receiver = new DelayPingReceiver();
		// The filter comes from BaseActivity; onReceive acts only on the "DelayPingFinish" action.
		this.registerReceiver(receiver, super.getActionFilter());
	}

	/**
	 * 启动小球波浪动画和三个圆圈扩散动画
	 */
	private void startAnimations() {
		// Built on the UI thread from onResume, so messages sent by the background thread below
		// are handled where views may be changed. Message what = n animates the balls with i % 4
		// == n − 1. The wave flags are never reset, so a later onResume sends the messages again
		// but no wave replays.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (!wave1Done) {
						for (int i = 0; i < 36; i++) {
							if (i % 4 == 0) {
								Animation animation = AnimationUtils
										.loadAnimation(
												LostPacketsTestActivity.this,
												waveAnimRes);
								animation.setStartTime(1);
								ballViews[i].setAnimation(animation);
							}
						}
						wave1Done = !wave1Done;
					}
				}
				else if (msg.what == 2) {
					if (!wave2Done) {
						for (int i = 0; i < 36; i++) {
							if (i % 4 == 1) {
								Animation animation = AnimationUtils
										.loadAnimation(
												LostPacketsTestActivity.this,
												waveAnimRes);
								animation.setStartTime(1);
								ballViews[i].setAnimation(animation);
							}
						}
						wave2Done = !wave2Done;
					}

				}
				else if (msg.what == 3) {
					if (!wave3Done) {
						for (int i = 0; i < 36; i++) {
							if (i % 4 == 2) {
								Animation animation = AnimationUtils.loadAnimation(
										LostPacketsTestActivity.this,
										waveAnimRes);
								animation.setStartTime(1);
								ballViews[i].setAnimation(animation);
							}
						}
						wave3Done = !wave3Done;
					}
				}
				else if (msg.what == 4) {
					if (!wave4Done) {
						for (int i = 0; i < 36; i++) {
							// The fourth wave takes the balls that waves 1 to 3 left out.
							if (i % 4 == 3) {
								Animation animation = AnimationUtils.loadAnimation(
										LostPacketsTestActivity.this,
										waveAnimRes);
								animation.setStartTime(1);
								ballViews[i].setAnimation(animation);
							}
						}
						wave4Done = !wave4Done;
					}
				}
			}
		};

		// Spaces the four waves 800 ms apart, at 0, 800, 1600 and 2400 ms.
		new Thread() {
			@Override
			public void run() {
				try {
					// 发送消息，执行动画
					handler.obtainMessage(1).sendToTarget();
					Thread.sleep(800);
					handler.obtainMessage(2).sendToTarget();
					Thread.sleep(800);
					handler.obtainMessage(3).sendToTarget();
					Thread.sleep(800);
					handler.obtainMessage(4).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

		scaleView1.clearAnimation();
		scaleView2.clearAnimation();
		scaleView3.clearAnimation();

		// Resetting the ring state makes every resume restart all three rings from the centre.
		ring1Radius = 0;
		ring1Thickness = 10;
		ring1Alpha = 185;
		ring2Radius = 0;
		ring2Thickness = 10;
		ring2Alpha = 185;
		ring3Radius = 0;
		ring3Thickness = 10;
		ring3Alpha = 185;

		ring1Handler = new Handler();
		ring1Runnable = new Runnable() {

			@Override
			public void run() {
				// Radius grows by 2 every 20 ms. On every third tick (radius divisible by 6),
				// thickness drops by 0.25 and alpha by 4. The 40th drop, at radius 240, takes
				// thickness to 0 and triggers the reset, so one cycle lasts 120 ticks, about 2.4
				// s.
				ring1Radius += 2;
				if (ring1Radius % 6 == 0) {
					ring1Thickness -= 0.25f;
					ring1Alpha -= 4;
				}
				if (ring1Thickness < 0.2f) {
					ring1Thickness = 10;
					ring1Radius = 0;
					ring1Alpha = 185;
				}
				scaleView1.setiAlpha(ring1Alpha);
				scaleView1.setRadius(ring1Radius);
				scaleView1.setThickness(ring1Thickness);
				ring1Handler.postDelayed(this, 20);

			}
		};

		ring1Handler.postDelayed(ring1Runnable, 5);

		ring2Handler = new Handler();
		ring2Runnable = new Runnable() {
			@Override
			public void run() {
				ring2Radius += 2;
				if (ring2Radius % 6 == 0) {
					ring2Thickness -= 0.25f;
					ring2Alpha -= 4;
				}
				if (ring2Thickness < 0.2f) {
					ring2Thickness = 10;
					ring2Radius = 0;
					ring2Alpha = 185;
				}
				scaleView2.setiAlpha(ring2Alpha);
				scaleView2.setRadius(ring2Radius);
				scaleView2.setThickness(ring2Thickness);
				ring2Handler.postDelayed(this, 20);
			}
		};
		// Start delays of 5, 1500 and 3000 ms keep the three rings at different radii.
		ring2Handler.postDelayed(ring2Runnable, 1500);

		ring3Handler = new Handler();
		ring3Runnable = new Runnable() {
			@Override
			public void run() {
				ring3Radius += 2;
				if (ring3Radius % 6 == 0) {
					ring3Thickness -= 0.25f;
					ring3Alpha -= 4;
				}
				if (ring3Thickness < 0.2f) {
					ring3Thickness = 10;
					ring3Radius = 0;
					ring3Alpha = 185;
				}
				scaleView3.setiAlpha(ring3Alpha);
				scaleView3.setRadius(ring3Radius);
				scaleView3.setThickness(ring3Thickness);
				ring3Handler.postDelayed(this, 20);
			}
		};

		ring3Handler.postDelayed(ring3Runnable, 3000);
	}

	@Override
	protected void onResume() {
		startAnimations();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Non-null here because onResume, which calls startAnimations, always runs before onPause.
		ring1Handler.removeCallbacks(ring1Runnable);
		ring2Handler.removeCallbacks(ring2Runnable);
		ring3Handler.removeCallbacks(ring3Runnable);
		super.onPause();
	}

	class DelayPingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 收到延迟测试完成的广播时，计算得分并开始计时检测
			if (action.equals("DelayPingFinish")) {

				AppState.pingCount = pingResult;
				Bundle extras = intent.getExtras();
				// getFloat returns 0 when the extra is absent.
				avgDelay = extras.getFloat("delayTimeAvg");

				// Scoring runs only while avgDelayMs is still 0. A later broadcast, or a delay
				// under 1 ms (which truncates to 0), decides whether it runs again.
				if (AppState.avgDelayMs == 0) {
					AppState.avgDelayMs = (int) (avgDelay);

					// Example: a 27 ms average has cube root 3, giving 1000 − 90 = 910. The score
					// reaches the floor of 50 only when the cube root exceeds about 31.7, that is,
					// delays above roughly 31,750 ms.
					int delayScore = (int) (1000 - (30 * Math.pow(
							AppState.avgDelayMs, 1.0 / 3.0)));
					// 延迟 最低 50;
					delayScore = delayScore < 50 ? 50 : delayScore;
					// 丢包率 最低50分
					float packetLossScore = 600 - (float) (AppState.packetLoss * 10);
					packetLossScore = packetLossScore < 50 ? 50 : packetLossScore;
					AppState.packetLoss = packetLossScore;

					if (AppState.currentRouter != null) {
						AppState.networkScore = (int) (delayScore + AppState.packetLoss);
						AppState.hardwareScore = (AppState.currentRouter
								.getFunctionScore()
								+ AppState.currentRouter.getHardwareScore()
								+ AppState.currentRouter.getLocalTestScore());
					} else {
						AppState.networkScore = (int) (delayScore + AppState.packetLoss);
						AppState.hardwareScore = 0;
					}

					// A hardware total of 0, whether from no router or from zero scores, becomes
					// 3000. Example: networkScore 1460 then gives rankTotal 4460.
					if (AppState.hardwareScore == 0) {
						AppState.hardwareScore = 3000;
					}

					AppState.rankTotal = AppState.networkScore
							+ AppState.hardwareScore;
					// 开启查询服务
					startService(new Intent(LostPacketsTestActivity.this,
							QuerySoftwareService.class));

				}
				// 开始计时检测

				if (!started) {
					started = true;
					detectionHandler.postDelayed(detectionRunnable, 1000);
				}

				// Flips on every DelayPingFinish broadcast, including those that skip scoring.
				AppState.connected = !AppState.connected;
			}
		}

	}

	@Override
	protected void onDestroy() {
		detectionHandler.removeCallbacks(detectionRunnable);
		if (receiver != null)
			this.unregisterReceiver(receiver);
		stopService(new Intent(this, PingTestService.class));
		super.onDestroy();
	}

	/**
	 * Field initializers run when the activity is constructed on the main thread, so this Handler
	 * posts to the UI thread.
	 */
	Handler detectionHandler = new Handler();
	/**
	 * Keeps FinalResultActivity from being started twice.
	 */
	private Boolean finished = false;
	Runnable detectionRunnable = new Runnable() {

		@Override
		public void run() {
			if (AppState.hasWarning || elapsedSeconds > 20) {
				detectionHandler.removeCallbacks(detectionRunnable);

				Intent i = new Intent(LostPacketsTestActivity.this,
						PingTestService.class);
				stopService(i);

				if (!finished) {
					startActivity(new Intent(LostPacketsTestActivity.this,
							FinalResultActivity.class));
					finish();
					finished = !finished;
				}

			} else {
				// True at elapsedSeconds 9 and 19, the 10th and 20th ticks.
				if (elapsedSeconds % 10 == 9) {
					// 开启查询服务
					startService(new Intent(LostPacketsTestActivity.this,
							QuerySoftwareService.class));
				}
				elapsedSeconds++;
				detectionHandler.postDelayed(this, 1000);
			}
		}
	};
}
