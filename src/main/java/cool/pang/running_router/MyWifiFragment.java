/*
 * Shows details of the current Wi-Fi connection and a live signal-strength line chart, all read
 * from a WifiInfoCollector created in onCreate. onCreateView inflates the layout once and caches
 * it in rootView. It then fills the text views through updateInfo and starts two main-thread
 * loops: one redraws the elapsed-time label every second, and one built in initChart appends a
 * signal sample, rebuilds the chart data and calls updateInfo again every two seconds. Both loops
 * and the collector's auto-refresh run until onDestroy stops them, so they outlive any single
 * attachment of the view.
 */
package cool.pang.running_router;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.YLabels;

import cool.dong.router.R;
import cool.pang.running_router.crash.MyApplication;
import cool.pang.running_router.util.TimeFormatter;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.widget.SignalLineChart;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * @Description <p>Wi-Fi信息</p>
 */
public class MyWifiFragment extends Fragment {

    // 连接过的网络的速度
    private TextView networkSpeedText;

    // 当前连接的Wi-Fi名
    private TextView currentNetworkText;

    // 信号强度
    private TextView dbmText, dbm2Text;

    // BSSID
    private TextView bssidText;

    // 信道
    private TextView channelText, channel2Text;

    // IP
    private TextView ipText;

    // 已运行的时间
    private TextView runTimeText;

    // 生产商
    private Map<String, String> manufacturerMap;
    private TextView manufacturerText;

    // 加密方式
    private TextView encryptModeText;

    // 路由器支持的速度
    private TextView rateText;

    // 子网掩码
    private TextView netmaskText;

    // 默认网关
    private TextView gatewayText;

    // DNS
    private TextView dns1Text, dns2Text;

    // 信号强度曲线图
    private SignalLineChart signalChart;

    // Wi-Fi信号强度曲线图显示数据
    private ArrayList<Entry> dataEntries;
    // 实时更新Wi-Fi信号强度曲线图
    private Handler chartHandler;
    /**
     * Posted by initChart and re-posts itself every 2000 ms; each run trims the sample window,
     * adds one reading, rebuilds the chart and refreshes all text fields.
     */
    private Runnable updateRunnable;
    // x轴标签
    private ArrayList<String> xLabels;

    // 运行时间动画显示
    private Handler timeHandler;
    /**
     * Re-posts itself every 1000 ms, but writes runTimeText only while the fragment is visible to
     * the user.
     */
    private Runnable timeRunnable;

    // 起始时间
    private long startTime;
    // 当前时间
    private long currentTime;

    // Wi-Fi信息
    private WifiInfoCollector wifiInfoProvider;

    /**
     * Host activity captured in onCreate; used for inflation, asset loading and starting the
     * stability-test activity.
     */
    private Context context;
    /**
     * Inflated once and reused, so later onCreateView calls return the same views instead of
     * rebuilding them and starting the loops a second time.
     */
    private View rootView;

    // Wi-Fi稳定性测试
    private Button stabilityTestButton;

    /**
     * 信号线颜色
     */
    private int lineColor = Color.rgb(8, 193, 253);
    private int highlightColor = Color.rgb(8, 193, 253);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        // Wi-Fi信息
        wifiInfoProvider = new WifiInfoCollector(context);
        // Auto-refresh stays on for the whole fragment lifetime and is switched off in onDestroy.
        wifiInfoProvider.setAutoRefresh(true, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the views, fills them and starts both loops; later calls skip
        // straight to detaching and returning the cached view.
        if (rootView == null) {
            // 初始化布局
            View v = LayoutInflater.from(context).inflate(R.layout.my_wifi_info_fragment, null);
            rootView = v;
            // 信号强度曲线图
            signalChart = rootView.findViewById(R.id.chart1);

            // 当前连接的Wi-Fi名
            currentNetworkText = rootView.findViewById(R.id.current_network_1);

            // 连接过的网络的速度
            networkSpeedText = rootView.findViewById(R.id.network_speed);

            // 引入Wi-Fi信道检测第二部分信息
            v = LayoutInflater.from(context).inflate(R.layout.channel_check_fragment_part, null);

            // BSSID
            bssidText = rootView.findViewById(R.id.bssid);

            // 信道
            channelText = rootView.findViewById(R.id.channel);
            channel2Text = rootView.findViewById(R.id.channel2);

            // IP
            ipText = rootView.findViewById(R.id.ip);

            // 信号强度
            dbmText = rootView.findViewById(R.id.wifi_intensity);
            dbm2Text = rootView.findViewById(R.id.wifi_intensity2);

            // 生产商
            manufacturerText = rootView.findViewById(R.id.manufacturer);

            // 加密方式
            encryptModeText = rootView.findViewById(R.id.encrypt_mode);

            // 路由器支持的速度
            rateText = rootView.findViewById(R.id.rate);

            // 子网掩码
            netmaskText = rootView.findViewById(R.id.netmask);

            // 默认网关
            gatewayText = rootView.findViewById(R.id.gateway);

            // 已运行的时间
            runTimeText = rootView.findViewById(R.id.run_time);

            // DNS
            dns1Text = rootView.findViewById(R.id.dns1);
            dns2Text = rootView.findViewById(R.id.dns2);

            // Wi-Fi稳定性测试
            stabilityTestButton = rootView.findViewById(R.id.wifi_stability_test_btn);
            stabilityTestButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // overridePendingTransition is called right after startActivity so the fade
                    // applies to this transition.
                    context.startActivity(new Intent(context, WiFiStabilityTest.class));
                    getActivity().overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            });

            // 更新Wi-Fi信息
            updateInfo();

            // 初始化曲线图
            initChart(50);

            // 获取起始时间
            startTime = System.currentTimeMillis();

            // 实时更新运行时间
            timeHandler = new Handler();
            timeRunnable = new Runnable() {

                @Override
                public void run() {
                    // 获取当前时间
                    currentTime = System.currentTimeMillis();
                    if (getUserVisibleHint() && isVisible()) {
                        // Elapsed time is measured from startTime, set once when the view was
                        // first built; e.g. 65000 ms after creation is passed as 65000 to
                        // TimeFormatter.
                        runTimeText.setText("时间：" + TimeFormatter.formatDuration(currentTime - startTime));
                    }

                    timeHandler.postDelayed(this, 1000);
                }
            };
            // Posted with no delay so the label is first written on the next main-loop pass rather
            // than a second later.
            timeHandler.post(timeRunnable);
        }

        // A view can only have one parent, so the cached view is removed from its previous
        // container before it is handed back for reattachment.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * 更新Wi-Fi信息
     */
    private void updateInfo() {
        // 当前连接的Wi-Fi名
        currentNetworkText.setText(wifiInfoProvider.getSsid());

        // 连接过的网络的速度
        SpannableString netSpeed = new SpannableString("网速：" + wifiInfoProvider.getLinkSpeed() + "Mbps");
        // 设置字体大小
        netSpeed.setSpan(new RelativeSizeSpan(1.5f), 3, netSpeed.length() - 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The span set above covers indices 3 to length-4: only the number between the 3-character
        // prefix and the 4-character "Mbps" suffix. For "网速：72Mbps" (length 9) it enlarges just
        // "72" by 1.5 times.
        networkSpeedText.setText(netSpeed);

        // BSSID
        bssidText.setText("BSSID：" + wifiInfoProvider.getBssid());
        // 信道
        channelText.setText("信道：" + wifiInfoProvider.getChannel());
        // Second channel label shows the bare channel number without a prefix.
        channel2Text.setText("" + wifiInfoProvider.getChannel());
        // IP
        ipText.setText("IP：" + wifiInfoProvider.getIpAddress());
        // 信号强度
        dbmText.setText("dBm：" + wifiInfoProvider.getLevel());
        dbm2Text.setText(wifiInfoProvider.getRssi() + " dBm " + wifiInfoProvider.rssiToQuality(wifiInfoProvider.getLevel()) + " asu");

        // 生产商
        if (manufacturerMap == null) {
            // The map is fetched lazily from the application and retried on every call while it is
            // still null; if it stays null the manufacturer label is left unchanged.
            manufacturerMap = ((MyApplication) getActivity().getApplication()).getManufacturerMap();
        }
        if (manufacturerMap != null) {
            String bssid = wifiInfoProvider.getBssid();
            if (bssid != null) {
                // Reduces the BSSID to its first three octets in upper case with dashes, e.g.
                // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC"; this expects the colon-separated form
                // with at least 8 characters.
                bssid = bssid.substring(0, 8).replace(":", "-").toUpperCase(Locale.getDefault());
                // The prefix is the lookup key; a prefix missing from the map shows "未知" instead.
                String manufacturer = manufacturerMap.get(bssid);
                if (manufacturer != null) {
                    manufacturerText.setText(manufacturer);
                } else {
                    manufacturerText.setText("未知");
                }
            }
        }

        // 加密方式
        encryptModeText.setText(wifiInfoProvider.getCapabilities());
        // 路由器支持的速度
        rateText.setText("" + wifiInfoProvider.getFrequency());
        // 子网掩码
        netmaskText.setText(wifiInfoProvider.getNetmask());
        // 默认网关
        gatewayText.setText(wifiInfoProvider.getGateway() + "");
        // DNS
        dns1Text.setText(wifiInfoProvider.getDns1());
        dns2Text.setText(wifiInfoProvider.getDns2());
    }

    /**
     * Sets the chart's appearance once and starts the two-second sampling loop; maxValueNumber (50
     * from onCreateView) is both the number of fixed x labels and the size of the sliding sample
     * window.
     */
    private void initChart(int maxValueNumber) {
        // y轴从0开始
        signalChart.setStartAtZero(true);
        // 不绘制y值
        signalChart.setDrawYValues(false);
        // 不绘制边框
        signalChart.setDrawBorder(false);
        // 不绘制图例
        signalChart.setDrawLegend(false);
        // 设置描述
        signalChart.setDescription("");
        // 设置highlight可用
        signalChart.setHighlightEnabled(true);
        // 禁用touch
        signalChart.setTouchEnabled(false);
        // 设置scroll可用
        signalChart.setDragEnabled(true);
        // 设置scale可用
        signalChart.setScaleEnabled(true);
        // x、y轴不可同时缩放
        signalChart.setPinchZoom(false);
        // 不绘制网格背景
        signalChart.setDrawGridBackground(false);
        // 设置垂直网格，默认开启
        signalChart.setDrawVerticalGrid(true);
        // 边框
        signalChart.setDrawBorder(true);
        signalChart.setBorderColor(Color.GRAY);

        // 设置数值的字体
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
        signalChart.setValueTypeface(tf);

        // y轴配置
        signalChart.setDrawYLabels(false);
        YLabels y = signalChart.getYLabels();
        y.setTypeface(tf);
        y.setTextColor(Color.WHITE);
        // 设置y轴上最多label数量
        y.setLabelCount(4);
        // Fixed 0–100 range, which holds every plotted value because samples are mapped to 30–100
        // below.
        signalChart.setYRange(0f, 100f, true);

        // x轴配置
        signalChart.setDrawXLabels(false);

        // x轴标签
        xLabels = new ArrayList<>();
        for (int i = 0; i < maxValueNumber; i++) {
            // Labels "0" to "49" never change; the entries are renumbered each tick, so the line
            // scrolls left under static labels.
            xLabels.add(String.valueOf(i));
        }

        dataEntries = new ArrayList<>();

        chartHandler = new Handler();
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                // 如果大于给定的x轴长度，则去除第一个数据
                if (dataEntries.size() >= maxValueNumber) {
                    // Drops the oldest sample once the window is full, so with the one added below
                    // the list never exceeds maxValueNumber entries.
                    dataEntries.remove(0);
                }

                // Copy with x indices renumbered from 0 so positions stay aligned with xLabels
                // after a removal. It is taken before the new sample is appended, so each tick
                // draws the earlier readings and the newest one first appears on the next tick.
                ArrayList<Entry> _dataEntries = new ArrayList<>();
                int index = 0;
                for (; index < dataEntries.size(); index++)
                    _dataEntries.add(new Entry(dataEntries.get(index).getVal(), index));

                int valBase1 = 70;
                int valBase2 = -wifiInfoProvider.getLevel();

                // Maps the negated level to a 0–70 score: level -60 gives 70 - 60 = 10, level -110
                // gives -40 and clamps to 0, level 0 gives 70.
                int v = valBase1 - valBase2;
                if (v < 0)
                    v = 0;
                if (v > 70) {
                    v = 70;
                }
                // Shifts the clamped score into 30–100: the examples above plot 40, 30 and 100.
                int val = (int) (v * 1.0f) + 30;
                // After the copy loop, index equals the list size, so the new sample takes the
                // next x position.
                dataEntries.add(new Entry(val, index));

                // 创建数据集显示对象
                LineDataSet dataset = new LineDataSet(_dataEntries, "信号强度图");

                // 线弯曲
                dataset.setDrawFilled(true);
                // 是否绘制圆点
                dataset.setDrawCircles(false);
                // 线宽度
                dataset.setLineWidth(1f);
                dataset.setDrawCircles(false);

                dataset.setColor(Color.parseColor("#48D96E"));
                dataset.setFillColor(Color.parseColor("#48D96E"));
                dataset.setFillAlpha(50);

                ArrayList<LineDataSet> sets = new ArrayList<>();
                sets.add(dataset);
                LineData lineData = new LineData(xLabels, sets);

                // Replaces the previous data on every tick; postInvalidate then asks the chart to
                // redraw.
                signalChart.setData(lineData);
                signalChart.postInvalidate();

                dbmText.setText("dBm：" + wifiInfoProvider.getRssi());
                dbm2Text.setText(wifiInfoProvider.getRssi() + " dBm " + wifiInfoProvider.rssiToQuality(wifiInfoProvider.getLevel()) + " asu");

                // Refreshes every text field on each tick, so the panel follows the collector's
                // latest values every two seconds.
                updateInfo();

                chartHandler.postDelayed(this, 2000);
            }
        };
        // First run happens right away, so the chart is populated as soon as the view appears.
        chartHandler.post(updateRunnable);
    }

    @Override
    public void onDestroy() {
        // Null checks cover a fragment destroyed before onCreateView ran. Stopping here rather
        // than when the view is destroyed means both loops keep updating the cached views while
        // they are detached.
        if (chartHandler != null) {
            chartHandler.removeCallbacks(updateRunnable);
        }

        // 运行时间
        if (timeHandler != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
        if (wifiInfoProvider != null) {
            // Turns off the collector's auto-refresh started in onCreate.
            wifiInfoProvider.setAutoRefresh(false, 0);
        }
        super.onDestroy();
    }
}
