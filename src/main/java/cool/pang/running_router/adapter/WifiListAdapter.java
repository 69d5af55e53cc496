/*
 * Binds a list of WifiNetwork objects to list rows, one row per network in list order. getView
 * inflates the row layout only when no recycled view is passed in. It caches the row's child views
 * in a ViewHolder stored as the view's tag, then rewrites every field on each call, because a
 * recycled row still shows the previous network's values. Each row also draws a signal chart from
 * the network's entries through drawSignalChart, coloured by the row's position. The adapter keeps
 * the list reference passed to the constructor, so getCount and getView read whatever that list
 * holds when they are called.
 */
package cool.pang.running_router.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.YLabels;

import cool.dong.router.R;
import cool.pang.running_router.bean.WifiNetwork;
import cool.pang.running_router.util.DensityUtil;
import cool.pang.running_router.util.TimeFormatter;
import cool.pang.running_router.widget.SignalLineChart;

import java.util.ArrayList;
import java.util.List;

/**
 * 这是用于列表时的 Adapter
 */
public class WifiListAdapter extends BaseAdapter {

	private Context context;
	private List<WifiNetwork> networks;
	public static final int MAX_POINTS = 50;
	/**
	 * Colours are cycled by row position in getView; with nine entries, position 10 uses index 10
	 * % 9 = 1.
	 */
	private int BACKGROUND_COLORS[] = new int[] {R.color.wifi_background_1, R.color.wifi_background_3, R.color.wifi_background_2,
			R.color.wifi_background_4, R.color.wifi_background_5, R.color.wifi_background_6,R.color.wifi_background_8,
			R.color.wifi_background_9,R.color.wifi_background_10};

	public WifiListAdapter(Context c, List<WifiNetwork> networks) {
		this.context = c;
		this.networks = networks;
	}

	@Override
	public int getCount() {
		return this.networks.size();
	}

	@Override
	public Object getItem(int position) {
		return this.getNetwork(position);
	}

	public WifiNetwork getNetwork(int position) {
		return this.networks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so when the list is reordered an id follows the slot, not the
		// network.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// 使用 Holder
		ViewHolder holder = null;

		// 判断是否有缓存
		if (v == null) {
			v = LayoutInflater.from(this.context)
					.inflate(R.layout.wifi_info_item, null);
			// The holder is stored as the tag so that a recycled view skips the findViewById
			// lookups and takes the else branch below.
			holder = new ViewHolder();
			holder.labelText = v.findViewById(R.id.what_wifi_label);
			holder.lockIcon = v.findViewById(R.id.wifi_encrypt_mode);
			holder.ssidText = v.findViewById(R.id.wifi_ssid);
			holder.speedText = (TextView) v
					.findViewById(R.id.wifi_network_speed);
			holder.bssidText = v.findViewById(R.id.wifi_bssid);
			holder.intensityText = v.findViewById(R.id.wifi_intensity);
			holder.runTimeText = v.findViewById(R.id.wifi_run_time);
			holder.signalChart = v.findViewById(R.id.singal_chart);
			v.setTag(holder);
		}else {
			// 已有缓存
			holder = (ViewHolder) v.getTag();
		}

		// Only the first row shows the section label. Other rows hide it explicitly, because a
		// recycled first-row view would otherwise keep it visible.
		if (position == 0) {
			holder.labelText.setVisibility(View.VISIBLE);
			holder.labelText.setText("周围其它网络");
		} else {
			holder.labelText.setVisibility(View.GONE);
		}

		// 每次都要重新设置, 因为复用的关系
		LinearLayout individual = v.findViewById(R.id.wifi_info_item_all);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) individual.getLayoutParams();
		// The last row gets a 75 dp bottom margin, converted to pixels with DensityUtil; every
		// other row gets 0.
		if (position == this.networks.size() - 1) {
			params.bottomMargin = DensityUtil.dpToPx(this.context,75);
		} else {
			params.bottomMargin = 0;
		}
		individual.setLayoutParams(params);

		WifiNetwork network = this.networks.get(position);
		// Open networks get the unlocked icon, and WEP, WPA and WPA2 get the locked one. Any other
		// mode value leaves the icon unchanged, which on a recycled view is the previous row's
		// icon.
		if(network.getEncryptMode() == WifiNetwork.ENCRYPT_OPEN) {
			holder.lockIcon.setImageResource(R.drawable.wifi_nolock);
		}else if(network.getEncryptMode() == WifiNetwork.ENCRYPT_WPA) {
			holder.lockIcon.setImageResource(R.drawable.wifi_lock);
		}else if(network.getEncryptMode() == WifiNetwork.ENCRYPT_WEP){
			holder.lockIcon.setImageResource(R.drawable.wifi_lock);
		}else if(network.getEncryptMode() == WifiNetwork.ENCRYPT_WPA2){
			holder.lockIcon.setImageResource(R.drawable.wifi_lock);
		}
		// One colour feeds both the line and the fill of the chart. Because it is chosen by
		// position modulo nine, neighbouring rows always differ.
		int backgroundColor = this.context.getResources().getColor(BACKGROUND_COLORS[position%BACKGROUND_COLORS.length]);
		holder.ssidText.setText(network.getSsid());
		holder.speedText.setText("信道： " + network.getSignalLevel());
		holder.bssidText.setText(network.getBssid());
		holder.intensityText.setText("dBm: " + network.getQuality());
		// The elapsed milliseconds since the scan are computed when the row is bound, so the shown
		// time only advances when the row is bound again.
		holder.runTimeText.setText("时间：" + TimeFormatter.formatDuration(System.currentTimeMillis() - network.getScanTime()));
		drawSignalChart(holder.signalChart,network,backgroundColor);


		return v;
	}

	/**
	 * 添加点
	 */
	private synchronized void drawSignalChart(SignalLineChart signalChart, WifiNetwork network,int backgroundColor) {
		// The chart is configured from scratch on every bind, since it may be a recycled one. The
		// method is synchronized on the adapter.
		signalChart.setStartAtZero(true);

		signalChart.setDrawYValues(false);
		signalChart.setDrawBorder(false);// 设置坐标区域边界线不绘制

		signalChart.setDrawLegend(false);// 设置不显示图例
		signalChart.setDescription("");

		signalChart.setHighlightEnabled(true);
		signalChart.setTouchEnabled(false);
		signalChart.setDragEnabled(true);
		signalChart.setScaleEnabled(true);
		signalChart.setPinchZoom(false);
		signalChart.setDrawGridBackground(false);
		signalChart.setDrawVerticalGrid(true);
		signalChart.setDrawBorder(true);
		signalChart.setBorderColor(Color.GRAY);

		// A new Typeface is loaded from the asset file on every call and used for both value text
		// and Y labels.
		Typeface tf = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Regular.ttf");
		signalChart.setValueTypeface(tf);

		signalChart.setDrawYLabels(false);

		YLabels yl = signalChart.getYLabels();
		yl.setTypeface(tf);
		yl.setTextColor(Color.WHITE);
		yl.setLabelCount(4); // 设置label的数量

		// The Y axis is fixed to the range 0 to 100.
		signalChart.setYRange(0, 100, true);

		signalChart.setDrawXLabels(false);

		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		LineDataSet dataRight = new LineDataSet(network.getEntries(), "信号强度图");
		dataRight.setDrawFilled(true);
		dataRight.setDrawCircles(false);
		dataRight.setLineWidth(1f);
		dataRight.setDrawCircles(false);
		dataRight.setColor(backgroundColor);
		dataRight.setFillColor(backgroundColor);
		dataRight.setFillAlpha(50);
		dataSets.add(dataRight);
		ArrayList<String> labels = network.getLabels();
		// When the network has no labels yet, 50 labels from "0" to "49" are added to the
		// network's own list. Later calls for that network find them present and skip this loop.
		if(labels.size() == 0){
			for (int i = 0; i < 50; i++) {
				labels.add(String.valueOf(i));
			}
		}
		LineData data = new LineData(labels, dataSets);
		signalChart.setData(data);
		// postInvalidate schedules a redraw and may be called from any thread.
		signalChart.postInvalidate();

	}




	/**
	 * Holds the child views of one row, found once at inflation and reused while the row is
	 * recycled.
	 */
	public static class ViewHolder{
		TextView labelText;
		TextView ssidText;
		TextView speedText;
		TextView bssidText;
		TextView intensityText;
		TextView runTimeText;
		ImageView lockIcon;
		SignalLineChart signalChart;
	}

}
