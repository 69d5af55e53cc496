/*
 * Draws the networks from the latest Wi-Fi scan as curves along the channel axis and redraws them
 * every 3 s. Each scan result becomes a parabola peaking at its channel, with a height of its
 * signal plus 100, so stronger networks stand taller and networks on nearby channels overlap.
 * Colors are kept per SSID, so a network keeps its color between redraws. The collector is set to
 * auto-refresh at the same 3 s interval, and the redraw loop only reads its latest results.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.widget.ChannelLineChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelAnalysisActivity extends Activity {
	private ChannelLineChart lineChart;
	private int refreshIntervalMs = 3000;
	Handler refreshHandler = new Handler();
	/**
	 * Reposts itself after each redraw; onDestroy removes it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			List<ScanResult> scanResults = wifiScanner.getScanResults();
			lineChart.setData(buildChartData(scanResults));
			lineChart.invalidate();
			refreshHandler.postDelayed(this, refreshIntervalMs);
		}
	};
	private WifiInfoCollector wifiScanner;
	// x轴采样步长与采样点数
	private double xStep = 0.05;
	/**
	 * Samples span 0 to 22 on the channel axis in steps of 0.05, giving 441 points; the loop in
	 * buildChartData starts 60 steps earlier, at -3, so each curve has 501 points.
	 */
	private int xCount = (int) (22 / xStep) + 1;
	/**
	 * Kept for the activity's lifetime; results that share an SSID share a color.
	 */
	private Map<String, Integer> colorBySsid = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		wifiScanner = new WifiInfoCollector(this.getApplicationContext());
		wifiScanner.setAutoRefresh(true, refreshIntervalMs);
		lineChart = findViewById(R.id.lineChart1);
		lineChart.setDescription("");
		lineChart.setDrawYValues(true);
		lineChart.setHighlightIndicatorEnabled(false);
		lineChart.setDrawBorder(true);
		lineChart.setBorderColor(Color.rgb(64, 72, 90));
		lineChart.setDrawGridBackground(false);
		lineChart.setDrawVerticalGrid(true);
		lineChart.setDrawHorizontalGrid(false);
		lineChart.setDrawXLabels(true);
		lineChart.setDrawYValues(true);
		lineChart.setStartAtZero(false);
		lineChart.setYRange(0, 90, false);
		List<ScanResult> scanResults = wifiScanner.getScanResults();
		lineChart.setData(buildChartData(scanResults));
		lineChart.setDrawLegend(false);
		lineChart.setTouchEnabled(false);
		lineChart.setBackgroundColor(Color.rgb(36, 41, 55));
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"OpenSans-Light.ttf");
		lineChart.getLegend().setTypeface(typeface);
		YLabels yLabels = lineChart.getYLabels();
		yLabels.setLabelCount(9);
		yLabels.setTypeface(typeface);
		yLabels.setTextColor(Color.rgb(124, 151, 193));
		lineChart.getXLabels().setAvoidFirstLastClipping(false);
		lineChart.getXLabels().labelModulus = 30;
		lineChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
		lineChart.getXLabels().setTextColor(Color.rgb(124, 151, 193));
		refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
	}

	@Override
	protected void onDestroy() {
		// Stops the redraw loop and the collector's scanning, which would otherwise keep running
		// and hold this activity.
		refreshHandler.removeCallbacks(refreshRunnable);
		wifiScanner.setAutoRefresh(false, refreshIntervalMs);
		super.onDestroy();
	}

	/**
	 * Builds one data set per scan result and one shared list of x labels; an empty result list
	 * yields no data sets and no labels.
	 */
	protected LineData buildChartData(List<ScanResult> scanResults) {

		int size = scanResults.size();
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		for (int i = 0; i < size; i++) {
			String ssid = scanResults.get(i).SSID;
			int signal = scanResults.get(i).level;
			int channel = frequencyToChannel(scanResults.get(i).frequency);
			ArrayList<Entry> yVals = new ArrayList<Entry>();
			// Parabola with its vertex at (channel, level), where a makes it cross zero 2.2
			// channels to either side. For -50 dBm on channel 6, level is 50 and a is about
			// -10.33, so y is 50 at x 6, about 37.5 at x 4.9 or 7.1, and 0 at x 3.8 or 8.2, going
			// negative further out.
			double max = channel;
			double level = signal + 100;
			for (int j = -60; j < xCount; j++) {
				double x = j * xStep;
				double b = max - 2.2;
				double a = (0 - level) / ((b - max) * (b - max));
				// The x index is (j + 35) * 1.5 - 22, truncated, so j of 0 maps to 30 and j of 20
				// to 60; only a sample whose x exactly equals the channel carries the SSID as its
				// label.
				if (x == max) {
					yVals.add(new Entry((float) ((x - max) * (a * (x - max)) + level),
							(int) ((j + 35) * 1.5 - 22), ssid));
				} else {
					yVals.add(new Entry((float) ((x - max) * (a * (x - max)) + level),
							(int) ((j + 35) * 1.5 - 22), ""));
				}
			}
			LineDataSet dataSet = new LineDataSet(yVals,
					ssid);
			dataSet.setLineWidth(2.0f);
			dataSet.setDrawCircles(false);
			if (colorBySsid.containsKey(ssid)) {
				dataSet.setColor(colorBySsid.get(ssid));
			} else {
				// Each component falls between 1 and 255.
				Integer color = Color
						.rgb((int) (Math.random() * 255) + 1, (int) (Math.random() * 255) + 1,
								(int) (Math.random() * 255) + 1);
				colorBySsid.put(ssid, color);
				dataSet.setColor(color);
			}
			dataSets.add(dataSet);
		}
		// 横轴刻度数取前两条曲线中较大的点数

		int k = 0;
		// With one network, k is its point count; with none, k stays 0 and the x-axis gets no
		// labels.
		if (dataSets != null && dataSets.size() >= 2 && dataSets.get(0) != null
				&& dataSets.get(1) != null) {
			k = Math.max(dataSets.get(0).getEntryCount(), dataSets.get(1).getEntryCount());
		} else if (dataSets.size() == 1) {
			k = dataSets.get(0).getEntryCount();
		}
		ArrayList<String> xValsNew = new ArrayList<String>();
		// Integer division decides the labels: i of 19 gives 29 / 29 - 1 = 0 and an empty label,
		// while i of 58 gives 1 and the label "1"; from i of 425 the first test reaches 14 and the
		// labels stay empty.
		for (int i = 0; i < k; i++) {
			if ((i + 10) / 29 - 1 > 0 && (i + 10) / 29 - 1 < 14) {
				xValsNew.add(i / 29 - 1 + "");
			} else {
				xValsNew.add("");
			}
		}
		return new LineData(xValsNew, dataSets);
	}

	/**
	 * For 2.4 GHz it counts 5 MHz steps from 2407, so 2412 gives 1 and 2437 gives 6. Anything from
	 * 2500 up counts from 5725 as channel 145, so 5745 gives 149 and 5180 gives 36; fractional
	 * results are truncated toward zero.
	 */
	private int frequencyToChannel(double freq) {
		int channel;
		if (freq < 2500)
			channel = (int) ((freq - 2407) / 5);
		else
			channel = (int) ((freq - 5725) / 5 + 145);
		return channel;
	}

}
