/*
 * Hosts the home screen. onCreate inflates the layout, pads the content by the status bar height,
 * keeps the screen on and wires three tab views to a three-page ViewPager. Tab clicks, a new
 * intent with tab_name "rank", and page changes all go through onPageSelected. It clears every
 * tab's selection, selects the tab for the position, and hides the top image only on page 0. Back
 * must be pressed twice within 2 s to exit, which kills the process. onResume and onPause report
 * page start and end to MobclickAgent.
 */
package cool.pang.running_router;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import cool.dong.router.R;
import cool.pang.running_router.util.StatusBarUtils;
import cool.pang.running_router.view.CustomViewPager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 *
 */
public class MainActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Home screen with three tabs over a ViewPager, where paging by swipe is turned off by
	 * setCanScroll(false).
	 */
	private View routerCheckTab, wifiInfoTab, rankTab;

	// 顶部图
	private View topImage;

	private CustomViewPager viewPager;

	/**
	 * Static, so the value measured in onCreate can be read without an instance; it is 0 until
	 * then.
	 */
	public static int statusBarHeight = 0;

	private View rootView;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		rootView = LayoutInflater.from(this).inflate(R.layout.activity_main,
				null);

		// 标题状态栏高度
		statusBarHeight = getStatusBarHeight();
		topImage = rootView.findViewById(R.id.top_img);

		// 给最外层布局加上paddingTop
		View content = rootView.findViewById(R.id.content);
		content.setPadding(0, statusBarHeight, 0, 0);

		// 设置layout
		setContentView(rootView);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 查找控件
		routerCheckTab = findViewById(R.id.router_check);
		wifiInfoTab = findViewById(R.id.wifi_info);
		rankTab = findViewById(R.id.rank);

		// 给控件设置点击事件
		routerCheckTab.setOnClickListener(this);
		wifiInfoTab.setOnClickListener(this);
		rankTab.setOnClickListener(this);

		viewPager = findViewById(R.id.viewPager);
		viewPager.setAdapter(new MainAdapter(getSupportFragmentManager()));
		viewPager.setCanScroll(false);
		// With three pages, a limit of 2 keeps all three fragments attached, so switching tabs
		// does not recreate them.
		viewPager.setOffscreenPageLimit(2);
		// 设置默认选项卡
		routerCheckTab.setSelected(true);

		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.router_check:
			// The tab state is updated at once. If the page actually changes, the listener calls
			// onPageSelected again, which is harmless because it first clears all tabs.
			onPageSelected(0);
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.wifi_info:
			onPageSelected(1);
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.rank:
			onPageSelected(2);
			viewPager.setCurrentItem(2, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		routerCheckTab.setSelected(false);
		wifiInfoTab.setSelected(false);
		rankTab.setSelected(false);
		if (position == 0) {
			routerCheckTab.setSelected(true);
			topImage.setVisibility(View.GONE);
		} else if (position == 1) {
			topImage.setVisibility(View.VISIBLE);
			wifiInfoTab.setSelected(true);
		} else if (position == 2) {
			topImage.setVisibility(View.VISIBLE);
			rankTab.setSelected(true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only "rank" is acted on; a missing extra gives null and leaves the current tab.
		String tabName = intent.getStringExtra("tab_name");
		if ("rank".equals(tabName)) {
			selectRankTab();
		}
	}

	private void selectRankTab() {
		try {
			onPageSelected(2);
			viewPager.setCurrentItem(2, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		StatusBarUtils.setStatusBarColor(this, Color.parseColor("#1F2641"), 0,
				false);
		ViewGroup contentView = findViewById(android.R.id.content);
		View rootView = contentView.getChildAt(0);
		if (rootView != null && Build.VERSION.SDK_INT >= 14) {
			rootView.setFitsSystemWindows(true);
		}
	}

	public int getStatusBarHeight() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		// Before the window is laid out, as in onCreate, the visible frame's top may be 0. The
		// height is then read by reflection from the internal dimension status_bar_height, and the
		// method returns 0 if that fails.
		if (statusBarHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimenInstance = dimenClass.newInstance();
				int resourceId = Integer.parseInt(dimenClass
						.getField("status_bar_height").get(dimenInstance)
						.toString());
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	/**
	 * True during the 2 s after a first Back press, when a second press exits.
	 */
	protected boolean backPressed = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!backPressed) {
				backPressed = true;
				Toast.makeText(this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
				// The Timer clears the flag on its own thread after 2000 ms.
				Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						backPressed = false;
					}
				};
				timer.schedule(timerTask, 2000);
			} else {
				MobclickAgent.onKillProcess(this);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			// Back key-downs are consumed in both branches, so the first press never closes the
			// activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	public static class MainAdapter extends FragmentPagerAdapter {

		public MainAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null for positions outside 0 to 2; getCount of 3 keeps the ViewPager from
			// asking for them.
			Fragment fragment = null;
			switch (position) {
			case 0: // 选中路由器检测选项卡
				fragment = new StartTestFragment();
				break;
			case 1:// 选中WiFi信息选项卡
				fragment = new WifiFragment();
				break;
			case 2: // 选中路由器排名选项卡
				fragment = new RouterRankRootFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

	}
}
