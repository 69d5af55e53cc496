/*
 * Base for the app's screens. It keeps the screen on, builds a shared intent filter, reports page
 * starts and ends to the analytics SDK, and stops the three background services when any screen is
 * destroyed. It also turns the back key into press-twice-to-quit, which kills the process.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import cool.pang.running_router.bgService.DetectionDataService;
import cool.pang.running_router.bgService.QueryHardwareService;
import cool.pang.running_router.bgService.SsdpService;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
	private IntentFilter actionFilter;

	public class SignalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	// 设置一个变量，存储用户是否是第一次按返回键，当时间超过两秒钟值得变量设为false
	protected boolean backPressedOnce = false;

	@Override
	protected void onDestroy() {
		// Runs whenever any subclass is destroyed, including a screen that finishes right after
		// opening the next one.
		stopService(new Intent(this, DetectionDataService.class));
		stopService(new Intent(this, SsdpService.class));
		stopService(new Intent(this, QueryHardwareService.class));
		super.onDestroy();
	}

	/**
	 * Null until onCreate has run.
	 */
	public IntentFilter getActionFilter() {
		return actionFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionFilter = new IntentFilter();
		actionFilter.addAction("Shake_Action");
		actionFilter.addAction("CLOSE_WARNING");
		actionFilter.addAction("STARTING_FIRST_PING_ACTION");
		actionFilter.addAction("CLOSE_WARNING");
		actionFilter.addAction("DelayPingFinish");
		// 设置屏幕长亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
	}

	// 如果用户第一次按返回键，利用2秒钟的计时器，判断用户是否再次按返回键
	@Override
	public void onBackPressed() {
		// A second press within 2 s of the first ends the app; the Timer clears the flag on its
		// own thread after 2 s, and from then on a press counts as a first press again.
		if (!backPressedOnce) {
			backPressedOnce = true;
			Toast.makeText(this, "再按一次返回键结束测试", Toast.LENGTH_SHORT).show();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, 2000);
		} else {
			// The analytics SDK is told before killProcess, which ends the whole process, not only
			// this screen.
			MobclickAgent.onKillProcess(BaseActivity.this);
			BaseActivity.this.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The runtime class name makes each subclass report as its own page.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
}
