/*
 * Shows the connected Wi-Fi network's details, a one-second signal-quality line chart, and a list
 * of the other scanned networks, each with its own recent signal history. The view, the scan task
 * and the chart task are built once, on the first onCreateView, and the cached view is reused
 * after that. Two Handler loops repost themselves every second: scanTask rebuilds wifiList from
 * WifiInfoCollector scan results, and chartTask adds the connected network's level to chartEntries
 * and refreshes the header. setUserVisibleHint pauses and resumes the scan loop, and onDestroy
 * removes both loops and stops the collector's auto-refresh.
 */
package cool.pang.running_router;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.YLabels;

import cool.dong.router.R;
import cool.pang.MyFragment;
import cool.pang.running_router.adapter.WifiListAdapter;
import cool.pang.running_router.bean.WifiNetwork;
import cool.pang.running_router.channel.wifi.WifiInfoCollector;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.util.TimeFormatter;
import cool.pang.running_router.widget.SignalLineChart;

import java.util.ArrayList;
import java.util.List;

/**
 * wifi信息
 */
public class WifiInfoFragment extends MyFragment {
    private Context context;
    private View rootView;
    private ListView listView;
    private View headerView;
    /**
     * Runs scanTask on the thread that creates it in onCreateView, so list and label updates
     * happen on the UI thread.
     */
    private Handler uiHandler;
    /**
     * Runs chartTask; it is separate from uiHandler, so removing scanTask on hide leaves the chart
     * loop running.
     */
    private Handler chartHandler;

    // Wi-Fi辅助类
    private WifiInfoCollector wifiHelper;


    //信号变化图
    private SignalLineChart signalChart;
    /**
     * Holds the fixed x-axis labels "0" to "49", one per chart slot, which every LineData built in
     * chartTask shares.
     */
    private ArrayList<String> xLabels;
    /**
     * Keeps at most 50 quality points (30 to 100) for the connected network, oldest first.
     */
    private ArrayList<Entry> chartEntries;
    private Runnable chartTask;
    /**
     * Set once when the view is first built, so the run-time label counts from then and is not
     * reset when the fragment is shown again.
     */
    private long startTime; // Wi-Fi开始时间

    // 相关控件
    private TextView ssidText; // Wi-Fi SSID
    private TextView speedText; // Wi-Fi网络速度
    private TextView bssidText; // Wi-Fi BSSID
    private TextView channelText; // Wi-Fi信道
    private TextView ipText; // IP
    private TextView intensityText; // 信号强度
    private TextView runTimeText; // 连续工作时间
    private TextView count24GText; // 2.4G wifi总数
    private TextView count5GText; // 5G wifi总数
    private TextView countTotalText; // wifi总数
    private ImageView encryptIcon; // 加密标识

    /**
     * Refilled in place after each scan, because this same list object was handed to the adapter.
     */
    private List<WifiNetwork> wifiList;

    private WifiListAdapter adapter;

    private Runnable scanTask; // 轮询获取Wi-Fi扫描结果

    /**
     * Counts scans since the view was built and sets how many zero points a newly seen network
     * gets, up to 49.
     */
    private int scanCount = 0; // 扫描次数
    /**
     * Both counters are reset at the start of each scan, so they hold only the latest scan's
     * totals.
     */
    private int count5G = 0;
    private int count24G = 0;

    /**
     * Used for both the connected SSID text and the chart line.
     */
    private int lineColor = Color.rgb(8, 193, 253);
    private int accentColor = Color.rgb(8, 193, 253);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Created here, before any view exists, because scanTask, chartTask and updateInfo all
        // read from it.
        wifiHelper = new WifiInfoCollector(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds everything only once; later calls return the same rootView with its tasks already
        // running.
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.wifi_info_fragment, null);
            //head
            headerView = LayoutInflater.from(context).inflate(R.layout.wifi_list_header, null);
            speedText = headerView.findViewById(R.id.wifi_network_speed);
            ssidText = headerView.findViewById(R.id.wifi_ssid);
            bssidText = headerView.findViewById(R.id.wifi_bssid);
            channelText = headerView.findViewById(R.id.wifi_channel);
            ipText = headerView.findViewById(R.id.wifi_ip);
            intensityText = headerView.findViewById(R.id.wifi_intensity);
            signalChart = headerView.findViewById(R.id.singal_chart);
            runTimeText = headerView.findViewById(R.id.wifi_run_time);
            count24GText = headerView.findViewById(R.id.wifi_2_4g);
            count5GText = headerView.findViewById(R.id.wifi_5g);
            countTotalText = headerView.findViewById(R.id.wifi_total);
            encryptIcon = headerView.findViewById(R.id.wifi_encrypt_mode);


            //ListView
            listView = rootView.findViewById(R.id.wifi_listview);
            // The header holds the details and chart, so it scrolls with the list rows.
            listView.addHeaderView(headerView);
            wifiList = new ArrayList<WifiNetwork>();
            adapter = new WifiListAdapter(context, wifiList);
            listView.setAdapter(adapter);

            uiHandler = new Handler();


            scanTask = new Runnable() {
                @Override
                public void run() {
                    // Returns without reposting, so polling stops while hidden until
                    // setUserVisibleHint(true) posts the task again.
                    if (getUserVisibleHint() == false || isVisible() == false) {
                        //不是当前显示，停止工作
                        return;
                    }
                    // 获取Wi-Fi扫描结果
                    final List<ScanResult> results = wifiHelper.getScanResults();
                    scanCount++;
                    List<WifiNetwork> sources = new ArrayList<WifiNetwork>();
                    count24G = 0;
                    count5G = 0;
                    if (results != null) {
                        for (ScanResult result : results) {
                            // Classifies by derived channel: channel 14 or below counts as 2.4G,
                            // for example 2412 MHz gives 1; 5180 MHz gives 36 and counts as 5G.
                            if (frequencyToChannel(result.frequency) <= 14) {
                                count24G++;
                            } else {
                                count5G++;
                            }
                            // The connected network is counted above but kept out of the list,
                            // since the header already shows it.
                            if (result.SSID.equals(wifiHelper.getSsid())) {
                                continue;
                            }

                            boolean isOld = false;
                            // Matches by BSSID, and the isOld flag ends the search at the first
                            // match.
                            for (int i = 0; isOld == false && i < wifiList.size(); i++) {
                                WifiNetwork net = wifiList.get(i);
                                if (net.getBssid().equals(result.BSSID)) {
                                    //wifi已经存在
                                    if (net.getEntries().size() >= 50) {
                                        net.getEntries().remove(0);
                                    }
                                    net.setBssid(result.BSSID);
                                    // Stores the channel number derived from the frequency, not
                                    // the dBm level, in this field.
                                    net.setSignalLevel(frequencyToChannel(result.frequency));
                                    net.setSsid(result.SSID);
                                    // Stores the raw dBm level; the chart points get the mapped 30
                                    // to 100 value instead.
                                    net.setQuality(result.level);
                                    //重新编号图表已有数据
                                    ArrayList<Entry> newSets = new ArrayList<>();

                                    //已经存在的添加
                                    int x = 0;
                                    // Renumbers x from 0 after any removal so the points line up
                                    // with the chart's label slots.
                                    for (x = 0; x < net.getEntries().size(); x++) {
                                        newSets.add(new Entry(net.getEntries().get(x).getVal(), x));
                                    }
                                    // Maps dBm to 30 to 100: -50 gives 20, then 50; -30 gives 40,
                                    // then 70; -80 gives -10, clamped to 0, then 30.
                                    int quality = 70 - (-result.level);
                                    if (quality < 0) {
                                        quality = 0;
                                    }
                                    if (quality > 70) {
                                        quality = 70;
                                    }
                                    quality += 30;//结果为30~100
                                    newSets.add(new Entry(quality, x));
                                    net.setEntries(newSets);
                                    Logger.verbose("wifi>>1", net.getEntries().size() + "");
                                    // Reuses the same WifiNetwork object, so its history carries
                                    // over to the next scan; a network missing from a scan is
                                    // dropped along with its history.
                                    sources.add(net);
                                    isOld = true;
                                }
                            }
                            if (isOld == false) {
                                WifiNetwork newInfo = new WifiNetwork();
                                newInfo.setBssid(result.BSSID);
                                newInfo.setSignalLevel(frequencyToChannel(result.frequency));
                                newInfo.setSsid(result.SSID);
                                newInfo.setScanTime(System.currentTimeMillis());
                                newInfo.setQuality(result.level);
                                // "wpa2" is tested before "wpa" because any string containing
                                // "wpa2" also contains "wpa"; no match or null capabilities gives
                                // 0.
                                if (result.capabilities != null
                                        && result.capabilities.toLowerCase().contains("wpa2"))
                                    newInfo.setEncryptMode(3);
                                else if (result.capabilities != null
                                        && result.capabilities.toLowerCase().contains("wpa"))
                                    newInfo.setEncryptMode(1);
                                else if (result.capabilities != null
                                        && result.capabilities.toLowerCase().contains("wep"))
                                    newInfo.setEncryptMode(2);
                                else
                                    newInfo.setEncryptMode(0);

                                //之前的扫描点填0
                                int x = 0;
                                int quality = 70 - (-result.level);
                                if (quality < 0) {
                                    quality = 0;
                                }
                                if (quality > 70) {
                                    quality = 70;
                                }
                                // Pads earlier scans with zero points so new networks line up in
                                // time with old ones: on scan 3 this adds x=0..2, and the real
                                // point goes at x=3.
                                for (x = 0; x < (scanCount > 49 ? 49 : scanCount); x++) {
                                    newInfo.getEntries().add(new Entry(0, x));
                                }
                                quality += 30;//结果为30~100
                                newInfo.getEntries().add(new Entry(quality, x));
                                Logger.verbose("wifi>>2", newInfo.getEntries().size() + "");
                                sources.add(newInfo);
                            }

                        }
                    }
                    // Counter labels are written after the loop, so they show this scan's totals
                    // also when there are no results or the last one is the connected SSID.
                    count24GText.setText(String.valueOf(count24G));
                    count5GText.setText(String.valueOf(count5G));
                    countTotalText.setText(String.valueOf(count5G + count24G));

                    //更新数据
                    if (getUserVisibleHint() && isVisible()) {
                        // Hidden fragments skip the list swap, but the scan results above are
                        // still read and the counters updated.
                        wifiList.clear();
                        wifiList.addAll(sources);
                        adapter.notifyDataSetChanged();
                    }
                    // 每秒更新一次
                    uiHandler.postDelayed(this, 1000);
                }
            };
            // Starts the scan loop right away, so it does not wait for a visibility callback.
            uiHandler.post(scanTask);
            // Turns on the collector's own refresh with a 1000 ms interval, matching the polling
            // period.
            wifiHelper.setAutoRefresh(true, 1000);
            startTime = System.currentTimeMillis();
            //折线图
            final int maxPoints = 50; // 图表最大点数
            // Passes 50, the same cap used for each listed network's history.
            setupChart(maxPoints);
        }
        // A cached view may still be attached to the previous container, and a view cannot have
        // two parents.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // uiHandler is null before the first onCreateView, so calls made before that change
        // nothing.
        if (uiHandler != null && isVisibleToUser) {
            //可见，开启
            wifiHelper.setAutoRefresh(true, 1000);
            // Delays the restart by one second and turns the collector's refresh back on first.
            uiHandler.postDelayed(scanTask, 1000);
        } else if (uiHandler != null && isVisibleToUser == false) {
            //不可见，关闭
            wifiHelper.setAutoRefresh(false, 1000);
            // Only the scan loop is removed here; chartTask keeps running and checks visibility
            // itself.
            uiHandler.removeCallbacks(scanTask);
        }
    }

    /**
     * 更新信息
     */
    private void updateInfo() {
        // Called from chartTask each second while visible and reads every value fresh from the
        // collector.
        ssidText.setText(wifiHelper.getSsid()); // 更新Wi-Fi SSID
        ssidText.setTextColor(lineColor);
        SpannableString text = new SpannableString("网速：" + wifiHelper.getLinkSpeed() + "Mbps");
        // Start 3 skips the three-character prefix and length minus 4 skips "Mbps", so only the
        // number is enlarged.
        text.setSpan(new RelativeSizeSpan(1.5f), 3, text.length() - 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE); // 放大网速数值
        speedText.setText(text); // 更新网络速度
        bssidText.setText("BSSID：" + wifiHelper.getBssid());// 更新Wi-Fi BSSID
        channelText.setText("信道：" + wifiHelper.getChannel());// 更新Wi-Fi信道
        ipText.setText("IP：" + wifiHelper.getIpAddress()); // 更新IP地址
        intensityText.setText("dBm：" + wifiHelper.getLevel()); // 更新信号强度
        //加密模式
        if (wifiHelper.getEncryptionType() == 0) {
            encryptIcon.setImageResource(R.drawable.wifi_nolock);
        } else if (wifiHelper.getEncryptionType() == 2) {
            encryptIcon.setImageResource(R.drawable.wifi_lock);
        } else if (wifiHelper.getEncryptionType() == 1) {
            encryptIcon.setImageResource(R.drawable.wifi_lock);
        } else if (wifiHelper.getEncryptionType() == 3) {
            encryptIcon.setImageResource(R.drawable.wifi_lock);
        }
    }


    /**
     * Sets up the chart's look, builds the label and data lists, then starts chartTask, which
     * keeps running until onDestroy.
     */
    private void setupChart(final int maxPoints) {
        // 图表基本配置
        signalChart.setStartAtZero(true); // Y轴从0开始
        signalChart.setDrawYValues(false); // 不显示数据值
        signalChart.setDrawBorder(false); // 不绘制边界
        signalChart.setDrawLegend(false);
        signalChart.setDescription("");
        signalChart.setHighlightEnabled(true); // 可以点击高亮
        signalChart.setTouchEnabled(false); // 禁止触摸
        signalChart.setDragEnabled(true); // 可以拖拽
        signalChart.setScaleEnabled(true); // 可以缩放
        signalChart.setPinchZoom(false); // 禁止双指缩放
        signalChart.setDrawGridBackground(false); // 不绘制网格背景
        signalChart.setDrawVerticalGrid(true); // 绘制垂直网格线
        // This later call overrides the earlier setDrawBorder(false), so the border is drawn.
        signalChart.setDrawBorder(true); // 绘制边界
        signalChart.setBorderColor(Color.GRAY); // 边界颜色

        // Y轴配置
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "OpenSans-Regular.ttf");
        signalChart.setValueTypeface(tf);
        signalChart.setDrawYLabels(false);
        YLabels yLabels = signalChart.getYLabels();
        yLabels.setTypeface(tf); // 设置字体
        yLabels.setTextColor(Color.WHITE); // 设置字体颜色
        yLabels.setLabelCount(4);
        // A fixed 0 to 100 range holds the 30 to 100 quality values, so the scale does not jump
        // between refreshes.
        signalChart.setYRange(0.0f, 100.0f, true);
        // X轴配置
        signalChart.setDrawXLabels(false);
        // 初始化X轴标签
        xLabels = new ArrayList<>();
        // Creates one label per possible point, since LineData needs an x label for every index.
        for (int i = 0; i < maxPoints; i++) {
            xLabels.add(String.valueOf(i));
        }
        // 初始化图表数据
        chartEntries = new ArrayList<>();
        // 启动图表更新任务
        chartHandler = new Handler();
        chartTask = new Runnable() {
            @Override
            public void run() {
                // 如果图表范围超过最大点数，移除最早数据
                if (chartEntries.size() >= maxPoints) {
                    chartEntries.remove(0);
                }


                //重新编号图表已有数据
                ArrayList<Entry> newSets = new ArrayList<>();

                //已经存在的添加
                int x = 0;
                // newSets is a renumbered copy built before the new point is added, so each
                // refresh draws the points up to the previous tick.
                for (x = 0; x < chartEntries.size(); x++) {
                    newSets.add(new Entry(chartEntries.get(x).getVal(), x));
                }
                //添加新的数据
                int quality = 70 - (-wifiHelper.getLevel());
                if (quality < 0) {
                    quality = 0;
                }
                if (quality > 70) {
                    quality = 70;
                }
                quality += 30;//结果为30~100
                chartEntries.add(new Entry(quality, x));

                // 创建数据集
                LineDataSet dataSet = new LineDataSet(newSets, "信号强度图");
                dataSet.setDrawFilled(true); // 绘制填充区域
                dataSet.setDrawCircles(false);
                dataSet.setLineWidth(1.0f); // 折线粗细
                dataSet.setDrawCircles(false);
                dataSet.setColor(lineColor); // 折线颜色
                dataSet.setFillColor(Color.parseColor("#48D96E")); // 填充色

                dataSet.setFillAlpha(50);

                ArrayList<LineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);


                // 更新图表数据
                LineData lineData = new LineData(xLabels, dataSets);
                // Data is still collected while hidden, so the history continues, but the chart
                // and labels are updated only while visible.
                if (getUserVisibleHint() == false || isVisible() == false) {
                    //不可见，停止数据更新
                } else {
                    signalChart.setData(lineData);
                    signalChart.postInvalidate();
                    //更新wifi信息
                    runTimeText.setText("时间：" + TimeFormatter.formatDuration(System.currentTimeMillis() - startTime));
                    updateInfo();
                }

                // 每秒更新一次
                chartHandler.postDelayed(this, 1000);
            }
        };

        // 首次启动更新任务
        chartHandler.post(chartTask);
    }

    /**
     * For 2.4 GHz, (freq - 2407) / 5: 2437 gives 6. Otherwise, (freq - 5725) / 5 + 145: 5745 gives
     * 149.
     */
    private int frequencyToChannel(double freq) {
        double channel = 0;
        if (freq < 2500) {
            //2.4g
            channel = (freq - 2407) / 5;
        } else {
            //5G
            channel = (freq - 5725) / 5 + 145;
            Logger.verbose("frequency", "5g" + channel);
        }
        // The cast truncates toward zero, so fractional results drop their fraction.
        return (int) channel;
    }

    @Override
    public void onDestroy() {
        // Removes both self-reposting tasks so they stop running once the fragment is destroyed;
        // the null checks cover a destroy before any view was built.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(scanTask);
        }

        if (chartHandler != null) {
            chartHandler.removeCallbacks(chartTask);
        }

        if (wifiHelper != null) {
            wifiHelper.setAutoRefresh(false, 0);
        }
        super.onDestroy();
    }

}
