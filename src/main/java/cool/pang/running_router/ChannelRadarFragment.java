/*
 * Plots nearby Wi-Fi networks as filled curves on a line chart, one curve per scan result, for
 * either the 2.4 GHz or the 5 GHz band. setupChart creates a WifiInfoCollector with auto refresh
 * on, styles the chart, draws 2.4 GHz data and starts refreshTask. That task rebuilds the chart
 * every refreshInterval milliseconds while the fragment is visible and not destroyed. The
 * show24Ghz flag, set by the tabs, picks buildChartData24 or buildChartData5 for each redraw. Each
 * builder turns a network's frequency into a channel, draws a downward parabola that peaks at the
 * level plus 100 over that channel, and updates the per-band and total counters.
 */
package cool.pang.running_router;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import cool.dong.router.R;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.widget.ChannelLineChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelRadarFragment extends Fragment {
	
	private Context context;
	private View rootView;
	
	/**
	 * Delay in milliseconds between chart redraws, and also the collector's auto refresh period.
	 */
	private int refreshInterval = 3000;
	
	private ChannelLineChart lineChart;
	private WifiInfoCollector networkInfo;
	
	private double stepSize = 0.05; //间隔越小功耗越大，精度越高
	private int pointCount = (int) (22/stepSize)+1; //22/stepSize 个间隔，再加上0点
	
	/**
	 * Colour per SSID, kept for the fragment's lifetime so a network keeps its colour across
	 * redraws. Entries are never removed.
	 */
	private Map<String, Integer> ssidColors = new HashMap<String, Integer>();
	
	/**
	 * Lookup from 5 GHz centre frequency in MHz to channel number. frequencyToChannel computes
	 * channels by formula rather than through this table.
	 */
	public static final Map<Integer, Integer> FREQUENCY_TO_CHANNEL = new HashMap<Integer, Integer>() {{
        put(5170, 34);
        put(5180, 36);
        put(5190, 38);
        put(5200, 40);
        put(5210, 42);
        put(5220, 44);
        put(5230, 46);
        put(5240, 48);
        // Next channel is not a multiple of 10
        put(5260, 52);
        put(5280, 56);
        put(5300, 60);
        put(5320, 64);
        put(5500, 100);
        put(5520, 104);
        put(5540, 108);
        put(5560, 112);
        put(5580, 116);
        put(5600, 120);
        put(5620, 124);
        put(5640, 128);
        put(5660, 132);
        put(5680, 136);
        put(5700, 140);
        // Weird last frequencies
        put(5745, 149);
        put(5765, 153);
        put(5785, 157);
        put(5805, 161);
        put(5825, 165);
    }};
    private TextView tab24GhzView;
    private TextView tab5GhzView;
	private int count24Ghz = 0;
	private int count5Ghz = 0;
	private TextView totalCountView;
	private TextView count24GhzView;
	private TextView count5GhzView;

	/**
	 * Chooses which builder refreshTask and the tab handlers use. It starts on 2.4 GHz to match
	 * the data setupChart loads.
	 */
	private boolean show24Ghz = true;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once and reused, so the tabs and the chart are wired only on the first call.
		if(rootView==null) {
			rootView = LayoutInflater.from(context).inflate(R.layout.channel_radar_fragment, null);
			tab24GhzView = rootView.findViewById(R.id.textView2);
			tab5GhzView = rootView.findViewById(R.id.textView3);
			totalCountView = rootView.findViewById(R.id.TextView03);
			count24GhzView = rootView.findViewById(R.id.TextView05);
			count5GhzView = rootView.findViewById(R.id.TextView04);
			
			tab24GhzView.setSelected(true);
			tab5GhzView.setSelected(false);
			tab24GhzView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tab24GhzView.setSelected(true);
					tab5GhzView.setSelected(false);
					// setupChart stops the previous collector, creates a new one with its auto refresh
					// and schedules the refresh task again, so only one of each keeps running.
					setupChart();
					// setupChart has already loaded 2.4 GHz data; the flag is set afterwards and
					// the chart is filled again from the new collector's scan results.
					show24Ghz = true;
				    List<ScanResult> networks = networkInfo.getScanResults();
					if (show24Ghz) {
						lineChart.getXLabels().labelModulus = 30;
				    	lineChart.setData(buildChartData24(networks));
				    } else {
				    	lineChart.getXLabels().labelModulus = 1;
				    	lineChart.setData(buildChartData5(networks));
				    }
			    	lineChart.invalidate();
				}
			});
			tab5GhzView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tab24GhzView.setSelected(false);
					tab5GhzView.setSelected(true);
					// Switching to 5 GHz keeps the running collector and refresh loop; it only
					// changes the flag and redraws at once.
					show24Ghz = false;
					List<ScanResult> networks = networkInfo.getScanResults();
					if (show24Ghz) {
						lineChart.getXLabels().labelModulus = 30;
				    	lineChart.setData(buildChartData24(networks));
				    } else {
				    	// labelModulus 1 lets every x label draw, since buildChartData5 leaves all
				    	// but one in eighty blank.
				    	lineChart.getXLabels().labelModulus = 1;
				    	lineChart.setData(buildChartData5(networks));
				    }
			    	lineChart.invalidate();
				}
			});
			setupChart();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent!=null){
            parent.removeView(rootView);
        }
		return rootView;
	}
	
	protected void setupChart()  {
		if (networkInfo != null) {
			networkInfo.setAutoRefresh(false, refreshInterval);
		}
		networkInfo = new WifiInfoCollector(context);
	    networkInfo.setAutoRefresh(true, refreshInterval);
	    lineChart = rootView.findViewById(R.id.lineChart1);
	    lineChart.setDescription("");
		lineChart.setDrawYValues(true);
	    lineChart.setHighlightIndicatorEnabled(false);
	    lineChart.setDrawBorder(true);
	    lineChart.setBorderColor(Color.rgb(154, 167, 204));
	    lineChart.setDrawGridBackground(false);
	    lineChart.setDrawVerticalGrid(true);
	    lineChart.setDrawHorizontalGrid(false);
	    lineChart.setDrawXLabels(true);
	    lineChart.setDrawYValues(true);
	    lineChart.setStartAtZero(false);
	    // The fixed y range of 0 to 90 fits curve peaks of level plus 100, so a signal at -10 dBm
	    // reaches the top.
	    lineChart.setYRange(0, 90, false);
	    List<ScanResult> networks = networkInfo.getScanResults();
	    lineChart.setData(buildChartData24(networks));
	    lineChart.setDrawLegend(false);
	    lineChart.setTouchEnabled(false);
	    lineChart.setBackgroundColor(Color.TRANSPARENT);
	    lineChart.setGridColor(Color.rgb(154, 167, 204));
	    
	    Typeface mTf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");
	    lineChart.getLegend().setTypeface(mTf);
	    
	    YLabels yl = lineChart.getYLabels();
		yl.setLabelCount(9);
		yl.setTypeface(mTf);
		yl.setTextColor(Color.parseColor("#FF738CBF"));
		yl.setTextSize((float) DensityUtil.dpToPx(context, 5));
		
	    XLabels xl = lineChart.getXLabels();
	    xl.setAvoidFirstLastClipping(false);
	    // The 2.4 GHz x indices sit 1.5 apart, and only every 30th x label is drawn.
	    lineChart.getXLabels().labelModulus = 30;
	    lineChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
	    lineChart.getXLabels().setTextColor(Color.parseColor("#FF738CBF"));
	    lineChart.getXLabels().setTextSize((float) DensityUtil.dpToPx(context, 5));
	    lineChart.getXLabels().setTypeface(mTf);
	    
	    // Starts the periodic redraw; the task reposts itself only while the fragment is visible
	    // and not destroyed. A pending run is removed first, so a second call keeps one loop.
	    handler.removeCallbacks(refreshTask);
	    handler.postDelayed(refreshTask, refreshInterval);
	}
	
	/**
	 * A null list is treated as no networks.
	 */
	protected LineData buildChartData24(List<ScanResult> networks) {
		int networkCount = 0;
		if (networks != null) {
			networkCount = networks.size();
		}
  		
  		lineChart.setSpecialSize(DensityUtil.dpToPx(context, 16));
		lineChart.setCommanSize(DensityUtil.dpToPx(context, 12));

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		// Both counters are reset so each redraw counts from scratch. 5 GHz results are counted
		// here but not drawn.
		count24Ghz = 0;
		count5Ghz = 0;
		
        for (int i = 0; i < networkCount; i++) {
        	String ssid =  networks.get(i).SSID;
        	int dbm = networks.get(i).level;
        	int channel = frequencyToChannel(networks.get(i).frequency);
        	if (channel > 14) {
        		count5Ghz++;
        		continue;
        	}
        	ArrayList<Entry> points = new ArrayList<Entry>();
			double mNormalDistributionCenX = channel; //新建的曲线的X轴的中点位置
			double mNormalDistributionCenY = dbm+100; //Y轴的相对大小
			// n starts at -60, so x runs from -3.0 up to about 22. This lets curves near channel 1
			// reach past the left edge.
			for (int n=(0-60); n<pointCount; n++) {  //算法编号为n
	        	double nReal = (n*stepSize);
	        	// The coefficient is -peak / 2.2², so each curve drops to zero at channel ± 2.2.
	        	// For example, channel 6 at -50 dBm peaks at 50 over x 6 and reaches zero at 3.8
	        	// and 8.2.
	        	double mShapeFactorA = (0-mNormalDistributionCenY)/((mNormalDistributionCenX-2.2-mNormalDistributionCenX)*(mNormalDistributionCenX-2.2-mNormalDistributionCenX));
		    	double normalValue = mShapeFactorA*(nReal-mNormalDistributionCenX)*(nReal-mNormalDistributionCenX)+mNormalDistributionCenY;
	        		// Only the point whose x equals the channel exactly carries the SSID as its
	        		// label; every other point gets an empty label.
	        		if (nReal == mNormalDistributionCenX) {
	        			// The x index is (int)((n+35)*1.5-22): n=-60 gives -59 and n=0 gives 30,
	        			// so neighbouring points sit 1.5 index units apart.
	        			points.add(new Entry((float) normalValue, (int) ((n+35)*1.5-22), ssid));
	        		} else {
	        			points.add(new Entry((float) normalValue, (int) ((n+35)*1.5-22), ""));
	        		}
        	}
			LineDataSet ds1 = new LineDataSet(points, ssid);
			// The connected network's curve is drawn thicker and with twice the fill alpha, and
			// its SSID is passed to the chart.
			if (ssid.equals(networkInfo.getSsid())) {
				lineChart.setSsid(ssid);
				ds1.setLineWidth(3);
				ds1.setFillAlpha(44);
			} else {
				ds1.setLineWidth(1);
				ds1.setFillAlpha(22); 
			}
			ds1.setDrawCircles(false);
			ds1.setDrawFilled(true);
			
			if (ssidColors.containsKey(ssid)) {
				ds1.setColor(ssidColors.get(ssid)); //线的颜色
				ds1.setFillColor(ssidColors.get(ssid)); //点的颜色
			} else {
				// A new SSID takes palette entry i modulo 30, where i is its index in the scan
				// list; the connected SSID always takes entry 0.
				Integer colorNum = AppState.colorPalette.get(i % 30);
				if (ssid.equals(networkInfo.getSsid())) {
					colorNum = AppState.colorPalette.get(0);
				}
				ssidColors.put(ssid, colorNum);
				ds1.setColor(colorNum);
				ds1.setFillColor(colorNum);
			}
			dataSets.add(ds1);
			count24Ghz++;
        }
        
        count24GhzView.setText(count24Ghz+"");
        count5GhzView.setText(count5Ghz+"");
        totalCountView.setText((count24Ghz + count5Ghz)+"");

        int count = 0;
        // The second check overrides the first, so count ends up as the first data set's entry
        // count, or 0 when there is no data set.
        if (dataSets != null && dataSets.size() >= 2 && dataSets.get(0)!=null && dataSets.get(1) != null) {
        	count = Math.max(dataSets.get(0).getEntryCount(), dataSets.get(1).getEntryCount());
        }
        if (dataSets != null && dataSets.size() >= 1 && dataSets.get(0) != null){
        	count = dataSets.get(0).getEntryCount();
        }
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i =0;i < count;i++) {
			// For example, i=58 gives 68/29-1 = 1, which lies in 1..13, so the label is 58/29-1 =
			// 1. For i=10 the test gives 0 and the label stays blank.
			if ((i+10)/29 - 1 > 0 && (i+10)/29 - 1< 14) {
				xVals.add(i/29 - 1 + "");
			} else {
				xVals.add("");
			}
		}
		return new LineData(xVals, dataSets);
	}

	/**
	 * Unlike the 2.4 GHz builder, this one needs a non-null list.
	 */
	protected LineData buildChartData5(List<ScanResult> networks) {
		int networkCount = networks.size();
  		
  		lineChart.setSpecialSize(DensityUtil.dpToPx(context, 16));
		lineChart.setCommanSize(DensityUtil.dpToPx(context, 12));

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		count24Ghz = 0;
		count5Ghz = 0;
        for (int i = 0; i < networkCount; i++) {
        	String ssid =  networks.get(i).SSID;
        	int dbm = networks.get(i).level;
        	int channel = frequencyToChannel(networks.get(i).frequency);
        	if (channel <= 14) {
        		count24Ghz++;
        		continue;
        	}
        	Logger.verbose("angle1", "--------------");
        	ArrayList<Entry> points = new ArrayList<Entry>();
			// Shifts 5 GHz channels so that 149 sits at x 3 and 165 at x 19, inside the 0 to 22
			// range.
			double mNormalDistributionCenX = channel - 146; //新建的曲线的X轴的中点位置
			double mNormalDistributionCenY = dbm+100; //Y轴的相对大小
			
			for (int n = 0; n < pointCount; n++) {
	        	double nReal = (n*stepSize);
	        	// This curve drops to zero at channel ± 4.5, which makes it wider than the 2.4 GHz
	        	// curve.
	        	double mShapeFactorA = (0-mNormalDistributionCenY)/((mNormalDistributionCenX-4.5-mNormalDistributionCenX)*(mNormalDistributionCenX-4.5-mNormalDistributionCenX));
		    	double normalValue = mShapeFactorA*(nReal-mNormalDistributionCenX)*(nReal-mNormalDistributionCenX)+mNormalDistributionCenY;
            	if (nReal == mNormalDistributionCenX) {
            		// The x index is n itself, so the points are contiguous and 20 steps make one
            		// channel unit.
            		points.add(new Entry((float) normalValue, n, ssid));
                    Logger.verbose("angle", "5g"+(n+10));
            	} else {
            		points.add(new Entry((float) normalValue, n, ""));
            	}
        	}
			Logger.verbose("angle1", "--------------");
			LineDataSet ds1 = new LineDataSet(points, ssid);
			if (ssid.equals(networkInfo.getSsid())) {
				lineChart.setSsid(ssid);
				ds1.setLineWidth(3);
				ds1.setFillAlpha(44);
			} else {
				ds1.setLineWidth(1);
				ds1.setFillAlpha(22); 
			}
			// Every 5 GHz curve ends with width 2, replacing the width set above; the fill alpha
			// still marks the connected network.
			ds1.setLineWidth(2);
			ds1.setDrawCircles(false);
			ds1.setDrawFilled(true);
			
			if (ssidColors.containsKey(ssid)) {
				ds1.setColor(ssidColors.get(ssid)); //线的颜色
				ds1.setFillColor(ssidColors.get(ssid)); //点的颜色
			} else {
				Integer colorNum = AppState.colorPalette.get(i % 30);
				if (ssid.equals(networkInfo.getSsid())) {
					colorNum = AppState.colorPalette.get(0);
				}
				ssidColors.put(ssid, colorNum);
				ds1.setColor(colorNum);
				ds1.setFillColor(colorNum);
			}
			dataSets.add(ds1);
        	count5Ghz++;
        }
        
        count24GhzView.setText(count24Ghz+"");
        count5GhzView.setText(count5Ghz+"");
        totalCountView.setText((count24Ghz + count5Ghz)+"");
        
        int count = 0;
        if (dataSets != null && dataSets.size() >= 2 && dataSets.get(0)!=null && dataSets.get(1) != null) {
        	count = Math.max(dataSets.get(0).getEntryCount(), dataSets.get(1).getEntryCount());
        }
        if (dataSets != null && dataSets.size() >= 1 && dataSets.get(0) != null){
        	count = dataSets.get(0).getEntryCount();
        }
		ArrayList<String> xVals = new ArrayList<String>();
		Log.v("tt", ""+count);
		for (int i = 0; i < count; i++) {
			Log.v("tt", i+"");
			// A label appears only every 80 steps. For example, i=60 gives (3+1)%4 == 0 and the
			// label 3+146 = 149, and i=140 gives 153, which matches the shift applied to the
			// curves.
			if (i % 20 == 0) {
				if (((i / 20) + 1)%4 ==  0) {
					xVals.add(i / 20 + 146 + ""); //下面显示的x轴的数值，其实隔 4*20=80个step得到x轴的一个位置
				} else {
					xVals.add("");
				}
			} else {
				xVals.add("");
			}
		}
		return new LineData(xVals, dataSets);
	}
  
	/**
	 * Converts MHz to a channel with 5 MHz spacing, truncating toward zero. Below 2500 the channel
	 * is (f - 2407)/5, so 2412 gives 1 and 2462 gives 11. From 2500 up it is (f - 5725)/5 + 145,
	 * so 5745 gives 149 and 5180 gives 36.
	 */
	private int frequencyToChannel(double frequency) { //频率与信道映射函数
		int step = 5;
        double min = 2407;
        int base = 0;
        if (frequency >= 2500) { //5G
        	min = 5725;
        	base = 145;
        }
        return (int) ((frequency - min) / step + base);
	}
	
	@Override
	public void onDestroy() {
		// Setting the flag stops refreshTask from posting itself again; the collector's auto
		// refresh is then switched off.
		destroyed   = true;
		networkInfo.setAutoRefresh(false, 1000);
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Restarts the refresh loop when the page becomes visible after its view exists. The
		// pending run is removed first so only one loop runs.
		if (isVisibleToUser && rootView != null) {
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, refreshInterval);
		}
	}
	
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();
	
	private boolean destroyed = false;

	private Runnable refreshTask = new Runnable() {
		
		@Override
		public void run() {
			// When this check fails the task does not repost, so the refresh stops until
			// setupChart or setUserVisibleHint schedules it again.
			if (getUserVisibleHint() && isVisible() && !destroyed) {
				List<ScanResult> networks = networkInfo.getScanResults();
		    	if (show24Ghz) {
		    		lineChart.getXLabels().labelModulus = 30;
			    	lineChart.setData(buildChartData24(networks));
			    } else {
			    	lineChart.getXLabels().labelModulus = 1;
			    	lineChart.setData(buildChartData5(networks));
			    }
		    	lineChart.invalidate();
		    	// The task posts itself again only after a successful redraw, which keeps a single
		    	// loop running at refreshInterval.
		    	handler.postDelayed(this, refreshInterval);
			}
		}
	};
}
