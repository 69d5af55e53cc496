/*
 * Shows the finished router test. It reads results from the static AppState, fills the text views,
 * builds a feature list with duplicates removed, and counts the score up the first time the screen
 * resumes. Tapping the rank button opens the comparison screen. If no share image is on disk, it
 * also hides three result sections and runs shareRunnable, which first restyles the screen and, on
 * a second run, captures the scroll view to a JPEG and restores the layout. onCreate deletes any
 * earlier share image, so a rank tap after it finds none and starts a capture. Back or the back
 * arrow resets AppState and returns to MainActivity.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.util.BitmapUtil;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.widget.CustomAlertDialog;
import cool.pang.running_router.widget.MyScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * @ClassName: FinalResultActivity
 * @Description: 展示检测结果的Activity
 */
public class FinalResultActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Scroll position from the previous onScroll call; the listener compares against it to tell an
	 * upward move from a downward one.
	 */
	private int lastScrollY = 0;

	private TextView scoreView;
	private Handler uiHandler;
	/**
	 * Step of the opening count-up, from 1 to 10; it picks scoreHistory[10 - countdownStep], so
	 * step 1 shows the smallest value.
	 */
	private int countdownStep = 1;

	// 分数递减序列，用于开场的计数动画
	int[] scoreHistory = new int[10];

	private TextView cpuView;
	private TextView cpuClockView;
	private TextView memoryView;
	private TextView flashView;
	private TextView speedView;
	private TextView delayView;
	private TextView descriptView;
	private TextView packetLossView;

	private MyScrollView scrollView;

	private Button rankButton;
	private TextView titleView;
	private TextView hintView;

	/**
	 * Set after the first handled Back press so onKeyDown does not route to MainActivity a second
	 * time.
	 */
	private boolean exiting = false;

	private TextView routerNameView;
	private TextView secondValueView;
	private TextView thirdValueView;
	private File shareImage;

	private LinearLayout extrasLayout;
	private int titleWidth = 0;
	private ImageView backButton;
	/** 分享结果的标志变量 */
	private Boolean shareMode = false;

	private LinearLayout resultLayout2;
	private LinearLayout resultLayout3;
	private LinearLayout resultLayout4;
	private String savedTitle;// 保存Title

	Handler handler = new Handler();

	/**
	 * Runs twice per share. On the first run (shareMode false) it switches to the share
	 * background, hides the back arrow, swaps in the report title, shows the hint, and reposts
	 * itself 2000 ms later. On the second run it captures the scroll view, writes it to share.jpg,
	 * and undoes all of this, including the three sections onClick hid. shareMode is not set back
	 * to false here, so any later run goes straight to the capture branch.
	 */
	Runnable shareRunnable = new Runnable() {
		@Override
		public void run() {
			if (shareMode == false) {
				// 显示水印并且修改背景图片
				MyScrollView currentView = findViewById(R.id.final_result_scrollview);
				currentView
						.setBackgroundResource(R.drawable.app_background1);
				backButton.setVisibility(View.INVISIBLE);
				// Kept so the second phase can put the original title back after the capture.
				savedTitle = titleView.getText().toString();
				titleView.setText(" 懂路由成绩单");
				titleView.requestLayout();

				hintView.setVisibility(View.VISIBLE);
				hintView.requestLayout();
				shareMode = !shareMode;

				// The delay puts the capture after the requested layout passes for the new
				// background, title and hint.
				uiHandler.postDelayed(shareRunnable, 2000);

			} else {

				MyScrollView currentView = findViewById(R.id.final_result_scrollview);

				currentView.requestLayout();
				// 生成长图
				Bitmap bitmap = BitmapUtil.captureView(currentView);

				// Same path that onCreate deletes and onClick checks, so once this file exists,
				// later rank taps start no new capture.
				String file = Environment.getExternalStorageDirectory()
						+ "/LuXiaoPang/share.jpg";
				// Written as JPEG at quality 30, as the .jpg name says.
				saveBitmap(bitmap, file);

				BitmapUtil.release();

				backButton.setVisibility(View.VISIBLE);
				titleView.setText(savedTitle);
				hintView.setVisibility(View.INVISIBLE);

				resultLayout2.setVisibility(View.VISIBLE);
				resultLayout3.setVisibility(View.VISIBLE);
				resultLayout4.setVisibility(View.VISIBLE);

				currentView.setBackgroundResource(R.drawable.app_background);

				// 设置标志位，表示分享图片已经生成
				AppState.shareImageSaved = true;
			}
		}
	};

	/**
	 * Shows the test result. If the current BSSID differs from AppState.testedBssid, the switch-network
	 * dialog opens first, and the rest of the screen is still built behind it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.final_result);

		WifiInfoCollector wifiInfoCollector = new WifiInfoCollector(
				getApplicationContext());
		String bssid = wifiInfoCollector.getBssid();
		// This is compared one way only: AppState.testedBssid must be non-null here, but a null bssid just
		// counts as a mismatch.
		if (!AppState.testedBssid.equals(bssid)) {
			showExitDialog();
		}
		scoreView = this.findViewById(R.id.textView1);

		cpuView = this.findViewById(R.id.cpu);
		cpuClockView = this.findViewById(R.id.cpuclock);
		memoryView = this.findViewById(R.id.memory);
		flashView = this.findViewById(R.id.flash);
		speedView = this.findViewById(R.id.speed);
		delayView = this.findViewById(R.id.delay_time);
		descriptView = this.findViewById(R.id.descript);
		packetLossView = this.findViewById(R.id.share);

		titleView = this.findViewById(R.id.title);
		hintView = this.findViewById(R.id.textView2);
		backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);

		rankButton = this.findViewById(R.id.see_router_rank_btn);
		rankButton.setOnClickListener(this);

		// 路由器名称
		routerNameView = findViewById(R.id.router_name);
		// TextUtils.isEmpty counts null as empty, so a null or empty display name falls back to
		// routerDescription.
		if (!TextUtils.isEmpty(AppState.routerDisplayName)) {
			routerNameView.setText(AppState.routerDisplayName);
		} else {
			routerNameView.setText(AppState.routerDescription);
		}

		secondValueView = findViewById(R.id.test2);
		// The ints are joined with "" so setText gets a String; a bare int would be taken as a
		// string resource id.
		secondValueView.setText(AppState.retryCount + "");
		thirdValueView = findViewById(R.id.test3);
		thirdValueView.setText(AppState.offset + "");

		Typeface tf = Typeface.createFromAsset(getAssets(), "Akl.ttf");
		scoreView.setTypeface(tf);

		File locatePath = new File(Environment.getExternalStorageDirectory()
				+ "/LuXiaoPang");
		// mkdirs also creates any missing parent folders, so the share.jpg write later has its
		// directory.
		if (!locatePath.exists()) {
			try {
				// 按照指定的路径创建文件夹
				locatePath.mkdirs();
			} catch (Exception e) {
			}
		}

		// 删除上一次生成的分享图片
		shareImage = new File(Environment.getExternalStorageDirectory() + "/LuXiaoPang/share.jpg");

		// Removing the old image makes onClick treat the share image as missing, so the next rank
		// tap starts a fresh capture.
		if (shareImage.exists()) {
			shareImage.delete();
		}

		titleWidth = titleView.getWidth();
		titleView.setText("路由器评测结果");

		resultLayout2 = this.findViewById(R.id.linearlayout2);
		resultLayout3 = this.findViewById(R.id.linearlayout3);
		resultLayout4 = this.findViewById(R.id.linearlayout4);

		// CPU
		if (!AppState.cpuName.equals("")) {
			// Here and in the four checks below, an empty name or a zero number shows the same
			// placeholder text instead of a value; e.g. cpuMhz 0 shows the placeholder, cpuMhz 580
			// shows 580MHz.
			cpuView.setText(AppState.cpuName);
		} else {
			cpuView.setText("采集中");
		}
		// CPU时钟
		if (AppState.cpuMhz != 0) {
			cpuClockView.setText(AppState.cpuMhz + "MHz");
		} else {
			cpuClockView.setText("采集中");
		}
		// 内存
		if (AppState.ramMb != 0) {
			memoryView.setText(AppState.ramMb + "MB");
		} else {
			memoryView.setText("采集中");
		}
		// Flash
		if (AppState.flashMb != 0) {
			flashView.setText(AppState.flashMb + "MB");
		} else {
			flashView.setText("采集中");
		}
		// 路由器速度
		if (AppState.wifiRateMbps != 0) {
			speedView.setText(AppState.wifiRateMbps + "Mbps");
		} else {
			speedView.setText("采集中");
		}
		// ping延时
		int base = 1000;
		// Delay is shown as 1000 minus 30 times the cube root of avgDelayMs, floored at 50. For
		// example, avgDelayMs 1000 gives a cube root of 10, so 300, and 700 is shown. avgDelayMs 0
		// shows 1000. The 50 floor is reached once avgDelayMs passes about 31,800.
		double d = Math.pow(AppState.avgDelayMs, 1.0 / 3.0) * 30;
		// The cast truncates toward zero; e.g. avgDelayMs 8 has cube root 2, so d is 60 and 940 is
		// shown.
		int delay = (int) (base - d);
		if (delay < 50) delay = 50;
		delayView.setText(delay + "");
		// 丢包率
		packetLossView.setText("" + AppState.packetLoss);

		// 滚动监听：向上滑动或回到顶部时显示排名按钮，向下滑动时隐藏
		scrollView = this
				.findViewById(R.id.final_result_scrollview);

		scrollView
				.setOnScrollListener(new MyScrollView.OnScrollListener() {

					@Override
					public void onScroll(int scrollY) {
						// Shows the button after an upward move of more than 20 since the last
						// callback, or within 5 of the top. It does so only if the button is
						// hidden, so the show animation is not restarted. E.g. lastScrollY 100 and
						// scrollY 70 differ by 30 and show it.
						if (lastScrollY - scrollY > 20 || scrollY < 5) {

							if (rankButton.getVisibility() == View.GONE) {
								rankButton.setVisibility(View.VISIBLE);
								Animation animation = AnimationUtils
										.loadAnimation(
												FinalResultActivity.this,
												R.anim.view_rank_btn_show_animation);
								rankButton.startAnimation(animation);
							}
						}

						// Hides after a downward move of more than 10, e.g. 100 to 115; smaller
						// moves away from the top change nothing.
						if (scrollY - lastScrollY > 10
								&& rankButton.getVisibility() == View.VISIBLE) {
							rankButton.setVisibility(View.GONE);
							Animation animation = AnimationUtils
									.loadAnimation(
											FinalResultActivity.this,
											R.anim.view_rank_btn_disappear_animation);
							rankButton.startAnimation(animation);
						}

						// Updated on every call, so both thresholds compare only with the previous
						// callback, not with where the gesture began.
						lastScrollY = scrollY;
					}
				});

		// 给出对于路由器的评论
		if (AppState.rankTotal < 2000) {
			// The ranges share their end points and the first matching branch wins: 3000 gets the
			// 2000–3000 text and 4000 the 3000–4000 text. Every value of 8000 or more gets the
			// same last text.
			descriptView.setText("古董路由，你值得收藏~");
		} else if (AppState.rankTotal >= 2000
				&& AppState.rankTotal <= 3000) {
			descriptView.setText("这速度，这信号，也是醉了\n我读书少，你可别骗我");
		} else if (AppState.rankTotal >= 3000
				&& AppState.rankTotal <= 4000) {
			descriptView.setText("懂路由绝对没有挡你信号>_<");
		} else if (AppState.rankTotal >= 4000
				&& AppState.rankTotal <= 6000) {
			descriptView.setText("传说中的经济适用路由\n只买对的不买贵的");
		} else if (AppState.rankTotal >= 6000
				&& AppState.rankTotal <= 8000) {
			descriptView.setText("信号刚刚好，不胖也不痩");
		} else if (AppState.rankTotal >= 8000
				&& AppState.rankTotal <= 10000) {
			descriptView.setText("路由器中的战斗机，独孤求败！");
		} else if (AppState.rankTotal >= 10000) {
			descriptView.setText("路由器中的战斗机，独孤求败！");
		}

		extrasLayout = this.findViewById(R.id.extras_layout);
		// 获取特色功能列表
		final String[] featureNames = {"VPN支持", "防火墙", "WDS功能", "无线MAC地址过滤",
				"流量统计",
				"远程Web管理", "Qos限速功能", "WPS功能", "USB接口"};

		// Holds either the names mapped from detected ids or all nine names; the Arrays.asList
		// view is only read below.
		List<String> extraList = null;

		// 如果检测到了厂商的特色功能
		if (AppState.featuresDetected) {
			// 只保留下标在描述数组范围内的功能
			extraList = new ArrayList<String>();

			// Only indices below 9 are mapped, because featureNames has 9 entries.
			for (int i = 0; i < AppState.featureIds.size(); i++) {
				if (AppState.featureIds.get(i) < 9) {
					extraList.add(featureNames[AppState.featureIds.get(i)]);
				}

			}

		} else {
			// 获取数组中的所有内容,作为List
			extraList = Arrays.asList(featureNames);
		}

		// 根据extraList的长度生成对应的列表
		int itemCount = 0;
		// 遍历List
		LayoutInflater inflater = getLayoutInflater();
		// Clears earlier rows so the list is not stacked twice.
		extrasLayout.removeAllViews();
		// 去重，并且避免生成相同的View
		Set<String> uniqueExtras = new HashSet<String>(extraList);
		// The HashSet drops duplicate names but not the array order, so rows come in HashSet
		// iteration order; an empty set adds no rows.
		for (Iterator<String> iterator = uniqueExtras.iterator(); iterator.hasNext(); ) {
			View extraView = inflater.inflate(
					R.layout.final_result_extras_item, null);

			// 如果没有检测到特色功能，显示提示
			if (!AppState.featuresDetected) {
				// Without detected features, every row of the full list has its extra_tip view
				// made visible.
				extraView.findViewById(R.id.extra_tip).setVisibility(View.VISIBLE);
			}

			// 获取对应的View;
			View layout = extraView.findViewById(R.id.extras_item_layout);
			View dividerLine = extraView.findViewById(R.id.divider_line);
			// Chooses the background by position. A lone row gets the top-and-bottom background
			// and the first of several the top one. The last gets the bottom one and loses its
			// divider, and the rest get the center color. E.g. three rows get top, center, bottom.
			if (itemCount == 0 && itemCount == uniqueExtras.size() - 1) {
				layout.setBackgroundResource(R.drawable.final_result_score_item_top_bottom_background);
			} else if (itemCount == 0) {
				layout.setBackgroundResource(R.drawable.final_result_score_item_top_background);
			} else if (itemCount == uniqueExtras.size() - 1) {
				layout.setBackgroundResource(R.drawable.final_result_score_item_bottom_background);
				dividerLine.setVisibility(View.GONE);
			} else {
				layout.setBackgroundColor(getResources().getColor(
						R.color.final_result_score_item_center_background));
			}

			TextView valueView = extraView
					.findViewById(R.id.extra_name);
			// next() runs once per pass after hasNext, so itemCount is the index of the name being
			// set.
			valueView.setText(iterator.next());
			extrasLayout.addView(extraView);

			itemCount++;
		}

		// Created before onResume runs, since both the score count-up and shareRunnable post on
		// it.
		uiHandler = new Handler();

		// Each entry halves the previous one with integer division; rankTotal 5000 gives 5000,
		// 2500, 1250, 625, 312, 156, 78, 39, 19, 9, and the count-up shows them in reverse.
		scoreHistory[0] = AppState.rankTotal;
		for (int i = 1; i < 10; i++) {
			scoreHistory[i] = scoreHistory[i - 1]/2;
		}

		new Thread(new Runnable() {

			public void run() {
			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		// 如果已经完成检测直接显示数字
		if (AppState.scoreShown) {
			scoreView.setText(String.valueOf(AppState.rankTotal));
		} else {
			AppState.scoreShown = true;

			// After 200 ms, ten frames 50 ms apart show scoreHistory[9] up to scoreHistory[0]. At
			// step 10 there is no repost and rankTotal is written, which equals scoreHistory[0];
			// the whole run takes about 650 ms.
			uiHandler.postDelayed(new Runnable() {

				public void run() {
					// 从最小的分数开始依次显示
					scoreView.setText(String.valueOf(scoreHistory[10
							- countdownStep]));
					if (countdownStep < 10) {
						uiHandler.postDelayed(this, 50);
					} else {
						// 第一遍结束，更新最终分数
						scoreView.setText(String.valueOf(AppState.rankTotal));
					}

					countdownStep++;
				}
			}, 200);
		}

		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed; other keys, such as volume, get the default handling. The exiting flag
		// stops a repeated Back press from starting MainActivity twice.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && !exiting) {
			// 返回键回到主页面
			returnToMain();
			finish();
			exiting = true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void returnToMain() {
		// AppState is reset before MainActivity starts, so the next test begins from reset values.
		AppState.reset();

		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		// Called right after startActivity, so it sets the enter and exit animations of this
		// switch.
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.zoom_out_disappear);
		finish();
	}

	public void onClick(View v) {
      // Opens the comparison screen. If no share image is on disk, it hides sections 2 to 4 so the
      // capture leaves them out. shareRunnable then starts one second later and restores them on
      // its second run, about two seconds after that.
      if(v==rankButton){
    	  Intent intent=new Intent(this,RouterCompareActivity.class);
          startActivity(intent);
          if (!shareImage.exists()) {
				resultLayout2.setVisibility(View.GONE);
				resultLayout3.setVisibility(View.GONE);
				resultLayout4.setVisibility(View.GONE);
				
				uiHandler.postDelayed(shareRunnable, 1000);
		  }

      }else if(v==backButton){
    	  returnToMain();
      }

	}

	/**
	 * File errors are only printed, not passed on, so shareRunnable goes on to restore the screen
	 * either way.
	 */
	private void saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(path);
			if (null != outStream) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outStream);
				outStream.flush();
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测到用户切换WiFi时弹出的提示
	 */
	private void showExitDialog() {
		// The exit button reports the process kill to the Umeng agent, finishes and kills this
		// app's process. The confirm button calls returnToMain to test again. onCreate keeps going
		// after opening the dialog, so the result screen is filled in beneath it.
		CustomAlertDialog.showFull(this, R.string.tip_label, -1, "懂路由检测到您切换了WiFi,确认重新检测？",
				R.string.exit_label, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onKillProcess(FinalResultActivity.this);
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}, R.string.confirm_label, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						returnToMain();
					}
				}, null, true);
	}
}
