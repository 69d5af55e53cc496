/*
 * Drives the router-check screen: it checks Wi-Fi, identifies the connected router and switches
 * one inflated layout between the no-Wi-Fi or unrecognized, checking, ready-to-test and
 * test-finished panels. Identification has three sources that all end in setRouterName:
 * SsdpService broadcasts handled by SsdpReceiver, a native identification run on a worker thread
 * that reports through messageHandler, and a vendor name looked up from the BSSID prefix. Progress
 * is shared through static AppState fields, chiefly identifyState (1 identified, 0 not yet tried,
 * -1 failed), identifiedModel and testScore. onCreateView builds the views once and only then
 * registers the SSDP receiver and starts the services whose results update those views.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import cool.dong.router.R;
import cool.pang.running_router.bgService.QueryHardwareService;
import cool.pang.running_router.bgService.SsdpService;
import cool.pang.running_router.crash.MyApplication;
import cool.pang.running_router.network.WifiNetworkInfo;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.util.SoundPlayer;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.view.CheckWifiAnimation;
import cool.pang.running_router.widget.CustomAlertDialog;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StartTestFragment extends Fragment {

    public static final String SHAKE_ACTION = "Shake_Action";
    private static final boolean DBG = true;
    public static final String SERVICE_TO_ACTIVITY_ACTION = "SERVICE_TO_ACTIVITY";
    public static final String DELAY_PING_FINISH_ACTION = "DelayPingFinish";
    public static final String CLOSE_WARNING_ACTION = "CLOSE_WARNING";
    public static final String STARTING_FIRST_PING_ACTION = "STARTING_FIRST_PING_ACTION";
    public static final String HARDWARE_QUERY_FINISH_ACTION = "HardwareQueryFinish";

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply with this code sets
     * identifyState from its boolean "get" extra.
     */
    public static final int REQUEST_CODE_WIFI = 0x1;

    /**
     * Message codes that the identification thread posts to messageHandler, also reused as the
     * values the update dialog listener stores in updateChoice.
     */
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static String DEFAULT_VALUE = "aaa";

    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // instance can reach startIdentify and its ModelIdentifier calls.
        System.loadLibrary("IdentifyModel");
    }

    private View rootView;
    private View noWifiLayout;
    private View checkWifiLayout;
    private View startTestLayout;
    private TextView startButton;
    private CheckWifiAnimation checkWifiAnimation;
    private BroadcastReceiver wifiConnectReceiver;
    private BroadcastReceiver ssdpReceiver;
    /**
     * Recomputed in onCreateView from the ConnectivityManager Wi-Fi state; true means there is no
     * connected, available Wi-Fi network.
     */
    private boolean wifiDisconnected = true;
    private boolean skipHardwareTest = false;
    private TextView tipsPrimary;
    private TextView tipsSecondary;

    private TextView routerNameView;

    private TextView startTestRouterNameView;
    /**
     * Host activity captured in onCreate and used as the Context for services, receivers and
     * intents, so it is null until onCreate runs.
     */
    private Context activity;
    private boolean forceUpdate = false;
    private boolean pendingFlag = false;

    /**
     * Last update-dialog button mapped to STATE_ONE, STATE_TWO or STATE_THREE; it starts at 0,
     * which matches none of them.
     */
    private int updateChoice = 0;

    private View testFinishLayout;
    private TextView repeatTestRouterName;

    private TextView testScoreView;
    private TextView routerComment;
    private TextView repeatTestButton;

    private String routerName = "";
    /**
     * Written by the identification thread and mirrored into AppState.identifiedModel;
     * routerVersion below is mirrored into AppState.identifiedVersion the same way.
     */
    private String routerModel = "";
    private String routerVersion = "";

    /**
     * Set only when the 400 ms success transition in showCheckSuccess completes; onCreateView
     * reads it to avoid replaying that transition.
     */
    private boolean checkSucceeded = false;

    /**
     * Guards against starting a second identification thread while one is running. startIdentify
     * sets it before starting the worker, and the worker clears it in its finally block.
     */
    private boolean identifying = false;

    /**
     * Handles the three actions registered in registerSsdpReceiver: a failed SSDP search falls
     * back to native identification, a found service marks the check as successful and starts the
     * hardware query, and a decrypt-finish broadcast may swap in the vendor name.
     */
    class SsdpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ssdp_not_found_service")) {
                startIdentify();
            } else if (intent.getAction().equals("ssdp_found_service")) {
                // getRouterModel yields the identified model or, when there is none, the current
                // SSID.
                setRouterName(getRouterModel());

                activity.startService(new Intent(activity, QueryHardwareService.class));
                // 如果是ssdp识别到了路由器，那么直接检测成功
                showCheckSuccess();
            } else if (intent.getAction().equals("decrypt_finish_action")) {
                // An identifyState of 1 means the model was already identified. In that case the vendor
                // name must not overwrite the model name.
                if (AppState.identifyState != 1) {
                    // The vendor map comes from the application object, so this lookup and the one
                    // in onCreateView read the same map.
                    MyApplication app = (MyApplication) StartTestFragment.this.getActivity()
                            .getApplication();
                    if (app != null && app.getVendorMap() != null) {
                        WifiNetworkInfo wifiInfo = new WifiNetworkInfo(context);
                        if (wifiInfo.getBssid() != null) {
                            // The key is the first three BSSID octets, as in onCreateView. For
                            // example, "aa:bb:cc:dd:ee:ff" gives "AA-BB-CC".
                            String key = wifiInfo.getBssid().substring(0, 8)
                                    .replace(":", "-").toUpperCase(Locale.getDefault());
                            String value = app.getVendorMap().get(key);
                            if (value != null && !"".equals(value)) {

                                StartTestFragment.this.setRouterName(value + "路由器");
                            }
                        }
                    }

                }

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before onCreateView, which uses it for inflating and for every system service
        // call.
        activity = getActivity();

        // Registered once per fragment instance rather than on each view creation; onDestroy
        // unregisters it.
        registerWifiReceiver();

    }

    /**
     * Prefers the identified model stored in AppState.identifiedModel. When that is empty, it falls
     * back to the current SSID.
     */
    public String getRouterModel() {
        // 没有识别出型号时使用WiFi名称
        String model = AppState.identifiedModel;
        return TextUtils.isEmpty(model) ? new WifiNetworkInfo(getActivity()).getSsid() : model;
    }

    /**
     * Shows the success state of the animation at once, then after 400 ms swaps the checking panel
     * for the start-test panel. The sound is played only if the fragment is still visible and
     * resumed when the delay ends, so a success reached in the background stays silent.
     */
    private void showCheckSuccess() {
        // 检测成功：切换到开始测评界面并播放提示音
        checkWifiAnimation.showSuccess();
        checkWifiLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkWifiLayout.setVisibility(View.GONE);
                startTestLayout.setVisibility(View.VISIBLE);
                if (isVisible() && isResumed())
                    SoundPlayer.playSound(activity, R.raw.check_succssed);

                checkSucceeded = true;
            }
        }, 400L);
    }

    /**
     * Returns to the checking state after Wi-Fi reconnects: the animation is reset and shown, and
     * every other panel is hidden.
     */
    private void showWifiConnected() {
        checkWifiLayout.setVisibility(View.VISIBLE);
        startTestLayout.setVisibility(View.GONE);
        checkWifiAnimation.reset();
        checkWifiAnimation.setVisibility(View.VISIBLE);
        noWifiLayout.setVisibility(View.GONE);
        testFinishLayout.setVisibility(View.GONE);
    }

    /**
     * Reuses noWifiLayout for the no-Wi-Fi message and shows its connect button, which opens the
     * system Wi-Fi picker through the PICK_WIFI_NETWORK action. The click listener is set again on
     * each call, replacing the earlier one.
     */
    private void showNoWifi() {
        //播放没有检测到wifi的声音
        if (isVisible() && isResumed())
            SoundPlayer.playSound(getContext().getApplicationContext(), R.raw.check_failed);

        noWifiLayout.setVisibility(View.VISIBLE);
        tipsPrimary.setText("没有用WiFi上网，无法连接到路由器哦");
        tipsSecondary.setText("请确保已连上对应的WiFi网络");

        noWifiLayout.findViewById(R.id.connect_wifi).setVisibility(View.VISIBLE);
        noWifiLayout.findViewById(R.id.connect_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                intent.putExtra("extra_prefs_show_button_bar", true);
                startActivity(intent);
            }
        });
        checkWifiLayout.setVisibility(View.GONE);
        startTestLayout.setVisibility(View.GONE);
        checkWifiAnimation.setVisibility(View.GONE);
        testFinishLayout.setVisibility(View.GONE);

    }


    /**
     * Shares noWifiLayout with showNoWifi but hides the connect button, since Wi-Fi is present and
     * only the router model is unknown.
     */
    private void showUnrecognizedRouter() {
        noWifiLayout.setVisibility(View.VISIBLE);
        tipsPrimary.setText("无法识别这个路由器，请下次再试哦");
        tipsSecondary.setText("技术小哥将努力为你解决");
        noWifiLayout.findViewById(R.id.connect_wifi).setVisibility(View.GONE);
        checkWifiLayout.setVisibility(View.GONE);
        startTestLayout.setVisibility(View.GONE);
        checkWifiAnimation.setVisibility(View.GONE);
        testFinishLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the result panel from AppState and getRouterModel, so the name shown here follows the
     * same model-or-SSID rule as the other panels.
     */
    private void showTestFinish() {
        checkWifiLayout.setVisibility(View.GONE);
        startTestLayout.setVisibility(View.GONE);
        testFinishLayout.setVisibility(View.VISIBLE);

        repeatTestRouterName.setText(getRouterModel());

        // The score is AppState.testScore shown as plain text. onResume shows this screen only when
        // the value is above 0.
        testScoreView.setText("" + AppState.testScore);
        routerComment.setText(AppState.scoreHint);

        noWifiLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The tree is inflated once and kept in rootView; later calls skip all setup below and
        // only return the cached tree.
        if (rootView == null) {
            // Inflated with a null parent, so the root's layout params from the XML are not
            // resolved against a container here.
            rootView = LayoutInflater.from(activity).inflate(
                    R.layout.start_test, null);
            initViews();

            // An identifyState of 1 means an earlier run already identified the router. The success
            // screen is shown right away without waiting for SSDP.
            if (AppState.identifyState == 1 && !checkSucceeded) {
                if (DBG)
                    Logger.verbose("sound1", AppState.routerDescription + ">>" + AppState.routerDisplayName);
                showCheckSuccess();
            }

            // Looked up after initViews but before registerSsdpReceiver and the first
            // setRouterName call, both of which write to these two views.
            routerNameView = rootView.findViewById(R.id.router_name);
            startTestRouterNameView = rootView.findViewById(R.id.start_test_router_name);
            // Hardware querying runs only when AppState.routerDisplayName is non-empty.
            if (!AppState.routerDisplayName.equals("")) {
                activity.startService(new Intent(activity,
                        QueryHardwareService.class));
            }

            // Same test as isWifiAvailable, inverted: missing network info, not connected or not
            // available all count as disconnected.
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiDisconnected = (network == null
                    || !network.isConnected() || !network.isAvailable());
            // Registered whether or not Wi-Fi is up, so SSDP results that arrive later still reach
            // the receiver.
            registerSsdpReceiver();
            if (wifiDisconnected) {
                showNoWifi();
            }

            // Shows the SSID or identified model at once; the vendor lookup below may replace it.
            setRouterName(getRouterModel());

            // An identifyState of 0 means no attempt yet. Stopping first makes startService begin a
            // fresh discovery, not hit an already-running service.
            if (AppState.identifyState == 0) {
                activity.stopService(new Intent(activity, SsdpService.class));
                activity.startService(new Intent(activity, SsdpService.class));
            }

            // Skipped when identifyState is 1, so an identified model name is not replaced by the
            // vendor name; a found vendor is also kept in routerName.
            if (AppState.identifyState != 1) {
                // 根据BSSID前缀查找路由器厂商名
                Map<String, String> vendorMap = ((MyApplication) getActivity().getApplication()).getVendorMap();
                if (vendorMap != null) {
                    WifiNetworkInfo wifiInfo = new WifiNetworkInfo(activity);
                    if (wifiInfo != null && wifiInfo.getBssid() != null) {
                        String key = wifiInfo.getBssid().substring(0, 8)
                                .replace(":", "-").toUpperCase(Locale.getDefault());
                        routerName = vendorMap.get(key);
                        if (routerName != null && !"".equals(routerName)) {
                            setRouterName(routerName + "路由器");
                        }
                    }
                }
            }


            // An identifyState of -1 means an earlier attempt failed, so identification is retried
            // directly instead of through SSDP.
            if (AppState.identifyState == -1) {
                startIdentify();
            }

            //判断是否要强制用户进行升级
            MobclickAgent.updateOnlineConfig(activity);
            // The listener runs when online configuration data arrives. Only the string "true" for
            // force_update takes the forced path, posted to the main thread with runOnUiThread;
            // any other value runs the normal update check with UI style 1.
            MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
                @Override
                public void onDataReceived(JSONObject data) {
                    String value = MobclickAgent.getConfigParams(activity, "force_update");
                    if (value.equals("true")) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //强制更新
                                forceUpdate = true;
                                showForceUpdate();
                            }
                        });
                    } else {
                        //非强制更新
                        UmengUpdateAgent.setUpdateUIStyle(1);
                        UmengUpdateAgent.setRichNotification(true);
                        UmengUpdateAgent.update(activity);
                    }
                }
            });
        }

        // A cached rootView may still be attached to the container from an earlier view creation;
        // it is detached first because a view can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Registered on the host activity, not on the local broadcast manager used for the Wi-Fi
     * receiver, so it listens for these actions as system-wide broadcasts; onDestroy unregisters
     * it.
     */
    private void registerSsdpReceiver() {
        ssdpReceiver = new SsdpReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ssdp_found_service");
        filter.addAction("decrypt_finish_action");
        filter.addAction("ssdp_not_found_service");
        activity.registerReceiver(ssdpReceiver, filter);
    }

    /**
     * True only when Wi-Fi network info exists and is both available and connected; startIdentify
     * refuses to start a run otherwise.
     */
    private boolean isWifiAvailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (network != null && network.isAvailable() && network.isConnected());
    }

    /**
     * Unlike the normal branch in onCreateView, the forced path uses UI style 0 and installs a
     * dialog listener that records the pressed button in updateChoice.
     */
    private void showForceUpdate() {
        //弹出更新提示，并记录用户在对话框中点击的按钮
        UmengUpdateAgent.setUpdateUIStyle(0);
        UmengUpdateAgent.setRichNotification(true);
        UmengUpdateAgent.update(activity);

        UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
            @Override
            public void onClick(int button) {
                // Maps the update dialog's button codes 5, 6 and 7 onto the fragment's state
                // constants. Any other code leaves updateChoice unchanged.
                switch (button) {
                    case 5:
                        updateChoice = STATE_ONE;
                        break;
                    case 6:
                        updateChoice = STATE_THREE;
                        break;
                    case 7:
                        updateChoice = STATE_TWO;
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Yes sets skipHardwareTest, opens HardwareTestActivity with a zoom transition and finishes
     * the host activity; No has an empty handler.
     */
    private void showSkipHardwareDialog() {
        CustomAlertDialog.showFull(activity, R.string.tip_label, -1, "懂路由正在识别型号，是否跳过硬件检测？", R.string.yes_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipHardwareTest = true;
                startActivity(new Intent(activity, HardwareTestActivity.class));
                getActivity().overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
                getActivity().finish();
            }
        }, R.string.no_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, null, true);
    }

    /**
     * Exit reports the process end to the analytics agent, finishes the activity and then kills
     * the process, so the analytics call has to come first because nothing runs after killProcess.
     * The other button opens the Wi-Fi picker.
     */
    private void showExitDialog() {
        CustomAlertDialog.showFull(activity, R.string.tip_label, -1, "请连入WiFi开始测评，打开设置？", R.string.exit_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onKillProcess(activity);
                getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, R.string.confirm_label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                intent.putExtra("extra_prefs_show_button_bar", true);
                startActivity(intent);
            }
        }, null, true);
    }

    /**
     * Clears the fullscreen flag and lets the window extend beyond the screen bounds, then finds
     * every panel and wires its buttons. onResume, the receivers and the show methods all read the
     * fields set here.
     */
    private void initViews() {
        android.view.WindowManager.LayoutParams params = getActivity()
                .getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(params);
        getActivity()
                .getWindow()
                .addFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        noWifiLayout = rootView.findViewById(R.id.no_wifi_layout);
        tipsPrimary = rootView.findViewById(R.id.tips1);
        tipsSecondary = rootView.findViewById(R.id.tips2);

        checkWifiLayout = rootView.findViewById(R.id.check_wifi_layout);
        // The checking panel is the starting state; the other panels keep their XML visibility
        // until a show method runs.
        checkWifiLayout.setVisibility(View.VISIBLE);
        startTestLayout = rootView.findViewById(R.id.start_test_layout);
        testFinishLayout = rootView.findViewById(R.id.test_finish_layout);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font_din_alternate_bold.ttf");

        testScoreView = rootView.findViewById(R.id.test_score);
        testScoreView.setTypeface(typeFace);
        routerComment = rootView.findViewById(R.id.router_comment);
        // One listener serves both the comment text and the score area and opens the test screen
        // with show_score set.
        View.OnClickListener openResultListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TestRouterActivity.class);
                intent.putExtra("show_score", true);
                startActivity(intent);
            }
        };
        routerComment.setOnClickListener(openResultListener);
        rootView.findViewById(R.id.score_layout).setOnClickListener(openResultListener);

        repeatTestRouterName = rootView.findViewById(R.id.repeat_test_router_name);
        repeatTestButton = rootView.findViewById(R.id.repeat_test);
        repeatTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, TestRouterActivity.class));
                // Reset after launching the retest so that onResume no longer shows the finish
                // panel when the user comes back.
                AppState.testScore = 0;
            }
        });
        checkWifiAnimation = rootView.findViewById(R.id.animation);
        startButton = rootView.findViewById(R.id.start_btn);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, TestRouterActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // AppState.identifyFailed is a one-shot signal that identification failed. It is cleared here so
        // the unrecognized screen shows only once.
        if (AppState.identifyFailed) {
            AppState.identifyFailed = false;
            showUnrecognizedRouter();
        } else {
            // The finish panel appears whenever testScore is positive; checkWifiAnimation is null
            // until onCreateView has run, hence the check before restarting it.
            if (AppState.testScore > 0)
                showTestFinish();
            if (checkWifiAnimation != null) {
                checkWifiAnimation.startChecking();

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the check animation while paused; onResume or setUserVisibleHint starts it again.
        if (checkWifiAnimation != null) {
            checkWifiAnimation.clearAnimation();
        }
    }

    private void registerWifiReceiver() {
        // Listens on the local broadcast manager for the app's own Wi-Fi change signal. A missing
        // wifi_connect extra counts as connected because of the true default. On connect the old
        // score and model are cleared so neither the finish panel nor the previous model name
        // carries over to the new network.
        wifiConnectReceiver = new BroadcastReceiver() {
            // 这里是网络连接的监听
            @Override
            public void onReceive(Context context, Intent intent) {

                boolean isConnect = intent.getBooleanExtra("wifi_connect", true);
                if (isConnect) {
                    AppState.testScore = 0;
                    AppState.identifiedModel = "";
                    showWifiConnected();
                } else {
                    showNoWifi();
                }

            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wifiConnectReceiver,
                new IntentFilter("intnet_wifi_connect"));
    }

    private void unregisterWifiReceiver() {
        // Exceptions from unregistering are ignored, so a repeated or failed unregister does not
        // stop onDestroy.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wifiConnectReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May be called before onCreateView, hence the null checks; hiding the page stops the
        // animation and showing it restarts it.
        if (!isVisibleToUser) {
            if (checkWifiAnimation != null) {
                checkWifiAnimation.clearAnimation();
            }
        } else {
            if (checkWifiAnimation != null) {
                checkWifiAnimation.startChecking();
            }
        }
    }

    /**
     * 开始进行识别
     */
    private boolean startIdentify() {
        // Refuses to start while a run is active or Wi-Fi is not connected. The worker reports
        // only through messageHandler, which applies the results to the views on the handler's
        // thread.
        if (identifying || !isWifiAvailable()) {
            return false;
        }
        identifying = true;
        new Thread() {
            public void run() {
                try {
                    com.ndk.identifymodel.IdentifyResult result = new com.ndk.identifymodel.IdentifyResult();
                    WifiNetworkInfo wifiInfo = new WifiNetworkInfo(activity);
                    // The port comes from the system property router.port via Integer.getInteger
                    // and is 80 when the property is unset or not an integer.
                    boolean succeeded = com.ndk.identifymodel.ModelIdentifier.identify(wifiInfo.getGateway(), Integer.getInteger("router.port", 80), result);
                    result.process();

                    if (succeeded) {
                        // The success message is sent only if the model or the version is
                        // non-empty. An empty result sends nothing and leaves identifyState unchanged.
                        if (!result.needsRetry()) {
                            routerModel = result.getModel();
                            AppState.identifiedModel = routerModel;
                            routerVersion = result.getVersion();
                            AppState.identifiedVersion = routerVersion;
                            Logger.verbose("luaparse model=", routerModel);
                            Logger.verbose("luaparse version=", routerVersion);
                            AppState.routerDescription = routerModel + " " + routerVersion;
                            if (!"".equals(routerModel) || !"".equals(result.getVersion())) {
                                messageHandler.obtainMessage(STATE_ONE).sendToTarget();
                            }
                        } else {
                            // 第一次识别未得到结果时再识别一次
                            succeeded = com.ndk.identifymodel.ModelIdentifier.identifyExtended(wifiInfo.getGateway(), Integer.getInteger("router.port", 80), "", "", result);
                            // When this second call returns false, nothing is posted and
                            // identifyState stays as it was.
                            if (succeeded) {
                                if (!result.getModel().equals("") ||
                                        !result.getVersion().equals("")) {
                                    AppState.identifiedModel = routerModel = result.getModel();
                                    AppState.identifiedVersion = routerVersion = result.getVersion();
                                    Logger.verbose("-----------", routerModel);
                                    AppState.routerDescription = routerModel + " " + routerVersion;
                                    messageHandler.obtainMessage(STATE_ONE).sendToTarget();

                                } else {
                                    int state;
                                    // Vendor "Fast" is tagged -1 and any other vendor 1 in arg1.
                                    // The handler's STATE_TWO branch only sets identifyState to -1.
                                    if (result.getVendor().equals("Fast")) {
                                        state = -1;
                                    } else {
                                        state = 1;
                                    }
                                    messageHandler.obtainMessage(STATE_TWO, state, 0).sendToTarget();
                                }

                            }
                        }
                    } else {
                        // A failed first call sets identifyState to -1 before posting STATE_THREE;
                        // the handler then sets it to 1 while showing success.
                        AppState.identifyState = -1;
                        messageHandler.obtainMessage(STATE_THREE).sendToTarget();
                    }
                } catch (Exception e) {
                    // Any exception, including one from the native calls, is only logged and
                    // nothing is posted, so the screen keeps its current panel.
                    e.printStackTrace();
                    Logger.error("JNI_INVOKE", e.getMessage());
                } finally {
                    // Cleared in finally so that a later SSDP miss or view creation can start a
                    // new run after any outcome.
                    identifying = false;
                }
            }
        }.start();
        return false;
    }

    /**
     * 设置路由器名字
     */
    public void setRouterName(String routerName) {
        // Writes the same text to both name views, which are looked up in onCreateView.
        routerNameView.setText(routerName);
        startTestRouterNameView.setText(routerName);
    }

    /**
     * Created on the thread that constructs the fragment, so handleMessage runs on that thread's
     * looper; the worker thread posts STATE_ONE, STATE_TWO or STATE_THREE here.
     */
    final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int type = msg.arg1;
            switch (msg.what) {
                default:
                    break;
                // STATE_ONE and STATE_THREE are handled alike: the success transition,
                // identifyState set to 1 and the name refreshed from getRouterModel. For example,
                // a model "X" puts "X" in both name views, while an empty model puts the SSID
                // there.
                case STATE_ONE:
                case STATE_THREE:
                    if (!checkSucceeded) {
                        if (DBG) {
                            Logger.verbose("sound3", AppState.routerDescription + ">>" + AppState.routerDisplayName);
                        }
                    }
                    showCheckSuccess();
                    AppState.identifyState = 1;
                    getRouterModel();
                    setRouterName(getRouterModel());
                    break;
                case STATE_TWO:
                    // STATE_TWO only records failure; the visible panel is left as it is.
                    AppState.identifyState = -1;
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies to REQUEST_CODE_WIFI change state: a true "get" extra marks the
        // router identified and refreshes the name, and anything else marks it failed.
        if (requestCode == REQUEST_CODE_WIFI) {
            if (resultCode == Activity.RESULT_OK) {
                boolean identified = data.getBooleanExtra("get", false);
                if (identified == true) {
                    AppState.identifyState = 1;
                    setRouterName(getRouterModel());
                } else {
                    AppState.identifyState = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // ssdpReceiver is set only in onCreateView, so it is unregistered only when that has run.
        if (ssdpReceiver != null) {
            activity.unregisterReceiver(ssdpReceiver);
        }

        unregisterWifiReceiver();
        super.onDestroy();
    }

}
