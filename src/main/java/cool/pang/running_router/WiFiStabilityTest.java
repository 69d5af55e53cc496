/*
 * Measures how steady the Wi-Fi link is by pinging the DHCP gateway again and again and showing
 * the spread of recent round-trip times as a slider position. The start button toggles running.
 * While it is on, two loops share this activity's fields. The ping chain pushes each result into
 * ten-entry windows and recomputes rttDeviation, then issues the next ping. A 100 ms Handler loop
 * reads those fields to redraw the slider, the SSID, BSSID and channel labels, and three sample
 * rows. Only one ping chain runs at a time because of the pinging flag. The gateway is loaded in
 * onCreate, before any click can start a ping.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.network.PingTester;
import cool.pang.running_router.statistics.StdDeviation;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.widget.CustomAlertDialog;

import java.util.Stack;

public class WiFiStabilityTest extends Activity {
	private boolean running = false;
	/**
	 * True while a ping of the chain is in flight, even after a stop; guarded by this activity.
	 */
	private boolean pinging = false;
	private Button startButton;
	private ImageView back;
	private PingTester probe;
	private WifiInfoCollector wifiInfo;
	private Float rttDeviation = 0f;
	/**
	 * A sliding window of the last ten average round-trip times, oldest at index 0. The ping
	 * callback writes it and the refresher reads it, showing indexes 0 to 2.
	 */
	private Stack<Float> timeStack = new Stack<Float>();
	/**
	 * The Wi-Fi level sampled with each round-trip time, so index i of both windows belongs to the
	 * same ping.
	 */
	private Stack<Integer> qualityStack = new Stack<Integer>();
	private String gateway = "";
	private ImageView slider;
	private TextView ssid,bssid,channel,quality1,quality2,quality3,stopHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_stability_test);
		slider = findViewById(R.id.wifi_stability_test_slider);
		ssid = findViewById(R.id.wifi_stability_ssid);
		bssid = findViewById(R.id.wifi_stability_bssid);
		channel = findViewById(R.id.wifi_stability_channel);
		quality1 = findViewById(R.id.TextView01);
		quality2 = findViewById(R.id.TextView02);
		quality3 = findViewById(R.id.textView03);
		stopHint = findViewById(R.id.TextView04);
		loadGateway();
		wifiInfo = new WifiInfoCollector(this);
		// Keeps the collector's SSID, BSSID, channel and level current each second for the
		// refresher and the ping callback; onDestroy turns this off.
		wifiInfo.setAutoRefresh(true, 1000);

		startButton = findViewById(R.id.wifi_stability_start_test_btn);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(running == false){
					quality1.setVisibility(View.VISIBLE);
					quality2.setVisibility(View.VISIBLE);
					quality3.setVisibility(View.VISIBLE);
					stopHint.setVisibility(View.INVISIBLE);
					running = true;	
					startButton.setText("关闭");
					startButton.setBackgroundResource(R.drawable.wifi_stability_stop_test_btn_selector);
					// Starts the ping chain, unless a ping of the stopped run is still in flight:
					// its chain goes on. Each result in onPingFinished issues the next ping while
					// running is true.
					synchronized (WiFiStabilityTest.this) {
						if (!pinging) {
							pinging = true;
							probe.pingInBackground(gateway, 2, 0x80);
						}
					}
					// Starts the 100 ms UI refresh loop, in place of one still pending from a stop.
					// It reposts itself only while running is true.
					handler.removeCallbacks(refresher);
					handler.postDelayed(refresher, 100);
				}else{
					quality1.setVisibility(View.INVISIBLE);
					quality2.setVisibility(View.INVISIBLE);
					quality3.setVisibility(View.INVISIBLE);
					stopHint.setVisibility(View.VISIBLE);
					running = false;
					startButton.setText("开始测试");
					startButton.setBackgroundResource(R.drawable.wifi_stability_test_btn_selector);
					// Clearing both windows makes the next run start with "测试中..." rows and a
					// fresh deviation.
					timeStack.clear();
					qualityStack.clear();
				}
			}
		});
		back = findViewById(R.id.wifi_stability_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The probe is created after the start listener is attached, which works because a click
		// can only arrive once onCreate has returned.
		probe = new PingTester();
		probe.setListener(new PingTester.PingListener() {
			@Override
			public void onPingFinished(boolean valid) {
				// Slides both windows: each new value is pushed at the end, and once a window
				// holds eleven entries, index 0 is dropped. After twelve pings, for example, the
				// windows hold pings 3 to 12, and the refresher shows pings 3, 4 and 5.
				qualityStack.push(wifiInfo.getLevel());
				if(qualityStack.size() > 10){
					qualityStack.remove(0);
				}
				timeStack.push(probe.getAvgRtt());
				if(timeStack.size() > 10){
					timeStack.remove(0);
				}
				// Takes the deviation over up to ten averages, so a steadier link gives a smaller
				// value and moves the slider further right.
				StdDeviation sdCompute = new StdDeviation(timeStack);
				rttDeviation = sdCompute.computeStdDev();
				synchronized (WiFiStabilityTest.this) {
					if(running){
						probe.pingInBackground(gateway, 2, 0x80);
					} else {
						pinging = false;
					}
				}
			}
		});
		ssid.setText("SSID：" + wifiInfo.getSsid());
		bssid.setText("BSSID：" + wifiInfo.getBssid());
		channel.setText("信道：" + wifiInfo.getChannel());
	}

	private void showComingSoonDialog() {
		CustomAlertDialog.showFull(this, R.string.tip_label, -1, "此功能即将发布，敬请期待！", R.string.yes_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}, R.string.no_label, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}, null, true);
	}

	private Handler handler = new Handler();
	private Runnable refresher = new Runnable() {
		@Override
		public void run() {
			if (running) {
				// Adds jitter in the range -4 to 6 to the deviation before placing the slider, so
				// the slider keeps moving while the deviation holds still.
				moveSlider(slider,(float) (rttDeviation+Math.random()*10-4));
				ssid.setText("SSID：" + wifiInfo.getSsid());
				bssid.setText("BSSID：" + wifiInfo.getBssid());
				channel.setText("信道：" + wifiInfo.getChannel());
				// Fills only as many rows as there are samples. The quality window is pushed
				// and cleared together with the time window, so it is as long.
				if(timeStack.size() >= 3){
					quality1.setText("WLAN quality(DHCP):"+qualityStack.get(0)+",Times:"+timeStack.get(0));
					quality2.setText("WLAN quality(DHCP):"+qualityStack.get(1)+",Times:"+timeStack.get(1));
					quality3.setText("WLAN quality(DHCP):"+qualityStack.get(2)+",Times:"+timeStack.get(2));
				}else if(timeStack.size() >= 2){
					quality1.setText("WLAN quality(DHCP):"+qualityStack.get(0)+",Times:"+timeStack.get(0));
					quality2.setText("WLAN quality(DHCP):"+qualityStack.get(1)+",Times:"+timeStack.get(1));
					quality3.setText("测试中...");
				}else if(timeStack.size() >= 1){
					quality1.setText("WLAN quality(DHCP):"+qualityStack.get(0)+",Times:"+timeStack.get(0));
					quality2.setText("测试中...");
					quality3.setText("测试中...");
				}else{
					quality1.setText("测试中...");
					quality2.setText("测试中...");
					quality3.setText("测试中...");
				}
				handler.postDelayed(this, 100);
			}
		}
	};
	public void loadGateway() {
		// Reads the gateway from the DHCP lease of the current Wi-Fi connection.
		WifiManager wifi = (WifiManager) this.getSystemService(this.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		String gateway = ipToString(dhcp.gateway);
		ipToString(dhcp.netmask);
		this.gateway = gateway;
	}
	/**
	 * DhcpInfo stores addresses with the first octet in the low byte, so the octets are taken low
	 * byte first: 0x0101A8C0 becomes 192.168.1.1.
	 */
	private String ipToString(long ip) {
		return new StringBuffer().append(String.valueOf((int) (ip & 0xff))).append('.').append(String.valueOf((int) ((ip >> 8) & 0xff))).append('.').append(String.valueOf((int) ((ip >> 16) & 0xff))).append('.').append(String.valueOf((int) ((ip >> 24) & 0xff))).toString();
	}

	private void moveSlider(View target, float quality) {
		Logger.verbose("jjj", ""+quality);
		// Maps the value onto a left margin of about 0 to 500 px, with larger values further left.
		// A value of 20 gives 500 * 980 / 1000 = 490. Any value of 1000 or more pins the margin at
		// 5, and a small negative value reaches just past 500.
		float distance = 500 * ((((1000 - quality) > 0) ? (1000 - quality) : 10) / 1000f);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
		lp.leftMargin = (int) distance;
		target.setLayoutParams(lp);
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finish(), as on rotation, ends its loops too.
		running = false;
		wifiInfo.setAutoRefresh(false, 0);
		super.onDestroy();
	}

	@Override
	public void finish() {
		running = false;
		super.finish();
	}
}
