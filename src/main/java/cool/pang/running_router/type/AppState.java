/*
 * Holds the app's shared runtime state as public static fields that any screen or service reads
 * and writes directly, with one copy per process and no locking. Measurement, ping, scan,
 * identification, ranking and scoring results collect here, and reset() returns most of them to
 * their start values before a new run, while a few outlive it. rateChangePerLevel derives a single
 * figure from the two ping-round fields. The remaining constants are lookup tables: news site
 * names to URLs, lowercased vendor and model strings to display names, and a 30-color palette.
 */
package cool.pang.running_router.type;

import android.graphics.Color;
import android.media.MediaPlayer;

import cool.pang.running_router.cloud.RouterInfo;
import cool.pang.running_router.net.RouterScoreReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppState {

    private AppState() {
        // 阻止实例化
    }

    /**
     * The Float and Boolean fields are boxed types; their start values and reset() keep them
     * non-null, and unboxing them in arithmetic or conditions depends on that.
     */
    public static Float deviceScore = 0.0f;

    public static Float latency = 0.0f;

    public static Float downloadSpeed = 0.0f;

    public static Float uploadSpeed = 0.0f;

    public static Float packetLoss = 0.0f;

    /**
     * String fields start as empty strings rather than null, and reset() puts them back to "".
     */
    public static String routerName = "";

    public static int pingTransmitted = 0;

    public static int pingReceived = 0;

    /**
     * These three ping figures are separate ints; nothing in this class derives the loss
     * percentage from the other two, so the code that sets them has to keep them consistent.
     */
    public static int pingLossPercent = 0;

    public static int securityLevel = 0;

    public static RouterScoreReq.Score routerScore;

    public static Boolean scanning = false;

    public static int scanIndex = 0;

    public static int pingCount = 0;

    public static int avgDelayMs = 0;

    public static int successCount = 0;

    public static int retryCount = 0;

    public static int timeoutCount = 0;

    public static Boolean connected = false;

    public static Boolean loggedIn = false;

    public static String routerDescription = "";

    public static String identifiedModel = "";

    public static String identifiedVersion = "";

    public static String wifiSsid = "";
    public static String wifiBssid = "";

    public static String signalDbm = "";

    public static Boolean finished = false;

    /**
     * vendorNames and rttSamples start empty and are swapped for new maps by reset(), so callers
     * should read them through AppState each time rather than keep a reference across a reset.
     */
    public static Map<String,String> vendorNames = new HashMap<>();

    public static Map<String,String> rttSamples = new HashMap<>();

    public static int sampleCount = 0;


    public static Map<Integer,Boolean>  channelAlerts = new HashMap<>();

    public static int frameCount = 0;

    public static int identifyState = 0;

    /**
     * Unlike the other flags this one starts true, and reset() restores it to true.
     */
    public static boolean featuresDetected = true;

    /**
     * Starts null and returns to null on reset(), so readers must handle having no current router.
     */
    public static RouterInfo currentRouter = null;

    public static int rankIndex = 0;
    public static int rankCount = 0;
    public static int rankTotal = 0;
    public static boolean playing = false;
    public static MediaPlayer mediaPlayer = null;
    public static String cpuName = "";
    public static int cpuMhz = 0;
    public static String lastTitle = "";
    public static String lastSource = "";
    public static int ramMb = 0;
    public static int flashMb = 0;
    public static int wifiRateMbps = 0;
    public static List<Integer> featureIds = new ArrayList<>();
    public static Boolean hasWarning = false;
    public static Boolean scoreShown = false;
    public static String routerDisplayName = "";
    public static int networkScore = 0;
    public static int hardwareScore = 0;
    public static int testScore = 0;
    public static Boolean flagA = false;
    public static Boolean flagB = false;
    public static Boolean flagC = false;
    /**
     * The two round levels and rates feed rateChangePerLevel(); reset() zeroes all four, so
     * calling it right after a reset returns 0.
     */
    public static int firstRoundLevel = 0;
    public static int secondRoundLevel = 0;
    public static float firstRoundRate = 0f;
    public static float secondRoundRate = 0f;
    /**
     * Zeroed by reset() but not read by rateChangePerLevel().
     */
    public static float offset = 0f;
    public static String testedBssid = "";
    public static String scoreComment = "";
    public static String scoreHint = "";
    public static int scoreFailed = 0;
    // 分享图片已生成：FinalResultActivity 置位，RouterCompareActivity 等待
    public static boolean shareImageSaved = false;


    public static boolean identifyFailed = false;


    /**
     * sessionCount and errorCount are zeroed by reset(), so they count within one run, not over
     * the life of the process.
     */
    public static int sessionCount = 0;


    public static int errorCount = 0;



    /**
     * Sets most fields back to their declared start values and replaces the maps and featureIds
     * with new empty instances. Code still holding the old map or list keeps its old contents.
     * identifiedModel, identifiedVersion, scanIndex, routerScore, playing, mediaPlayer, testScore,
     * scoreComment, scoreHint, scoreFailed and identifyFailed are not touched.
     */
    public static void reset() {
        deviceScore = 0f;
        latency = 0f;
        downloadSpeed = 0f;
        uploadSpeed = 0f;
        packetLoss = 0f;

        routerName = "";
        pingTransmitted = 0;
        pingReceived = 0;
        pingLossPercent = 0;
        securityLevel = 0;

        scanning = false;
        pingCount = 0;
        avgDelayMs = 0;
        successCount = 0;
        retryCount = 0;
        timeoutCount = 0;

        connected = false;
        loggedIn = false;

        routerDescription = "";
        wifiBssid = "";
        signalDbm = "";
        wifiSsid = "";

        finished = false;

        vendorNames = new HashMap<>();
        rttSamples = new HashMap<>();

        sampleCount = 0;
        sessionCount = 0;
        errorCount = 0;
        channelAlerts = new HashMap<>();

        frameCount = 0;
        identifyState = 0;
        // Restored to true to match its declared start value, not cleared like the other flags.
        featuresDetected = true;
        currentRouter = null;

        rankIndex = 0;
        rankCount = 0;
        rankTotal = 0;

        cpuName = "";
        cpuMhz = 0;
        lastTitle = "";
        lastSource = "";

        ramMb = 0;
        flashMb = 0;
        wifiRateMbps = 0;

        featureIds = null;
        featureIds = new ArrayList<>();

        hasWarning = false;
        scoreShown = false;
        routerDisplayName = "";

        networkScore = 0;
        hardwareScore = 0;

        flagA = false;
        flagB = false;
        flagC = false;

        firstRoundLevel = 0;
        secondRoundLevel = 0;
        firstRoundRate = 0f;
        secondRoundRate = 0f;
        offset = 0f;
        testedBssid = "";
        // Cleared here, so a screen waiting on this flag sees false again until
        // FinalResultActivity sets it after the reset.
        shareImageSaved = false;
    }

    /**
     * The change in rate per unit of level change between the two ping rounds; an unchanged
     * level gives 0.
     */
    public static float rateChangePerLevel() {
        // Equal levels return 0 before dividing, which avoids a zero divisor, and casting
        // secondRoundLevel to float makes the level difference float arithmetic. Example: first
        // round level 2 and rate 10, second round level 4 and rate 4, gives |(4 - 10) / (4 - 2)| =
        // 3. Math.abs drops the sign, so a falling rate and a rising rate of the same size give
        // the same result.
        return secondRoundLevel == firstRoundLevel ? 0f
                : Math.abs((secondRoundRate - firstRoundRate) / ((float) secondRoundLevel - firstRoundLevel));
    }

    /**
     * Maps a site's display name to its home page URL. Double-brace initialization fills an
     * anonymous HashMap subclass when the class loads; the reference is final but the map still
     * accepts put.
     */
    public static final Map<String, String> newsSiteUrls = new HashMap<String, String>() {{
        put("新浪网", "http://www.sina.com.cn/");
        put("搜狐网", "http://www.sohu.com/");
        put("新浪微博", "http://weibo.com/");
        put("腾讯微博", "http://t.qq.com/");
        put("淘宝网", "http://www.taobao.com/");
        put("京东网", "http://www.jd.com/");
    }};

    /**
     * Each key is lowercased with the default locale when stored, so a lookup has to lowercase its
     * input the same way to match. The values are Chinese brand names.
     */
    public static final Map<String, String> vendorNameMap = new HashMap<String, String>() {{
        put("fast".toLowerCase(Locale.getDefault()), "迅捷");
        put("Huawei".toLowerCase(Locale.getDefault()), "华为");
        put("ASUSTeK".toLowerCase(Locale.getDefault()), "华硕");
        put("NETGEAR".toLowerCase(Locale.getDefault()), "网件");
        put("MERCURY".toLowerCase(Locale.getDefault()), "水星");
        put("D-Link".toLowerCase(Locale.getDefault()), "友讯");
        put("Tenda".toLowerCase(Locale.getDefault()), "腾达");
        put("TP-LINK".toLowerCase(Locale.getDefault()), "普联");
        put("dir".toLowerCase(Locale.getDefault()), "友讯 D-Link");
    }};

    /**
     * Static initializers run in textual order, so newsSiteUrls is already filled when this list
     * is built; moving this declaration above it would iterate a null map. The list follows
     * HashMap iteration order, which need not match the order of the put calls.
     */
    public static final List<String> newsSiteNames = new ArrayList<String>() {{
        for (String siteName : newsSiteUrls.keySet()) {
            add(siteName);
        }
    }};

    /**
     * Maps a lowercased model identification string to a display name, with the same
     * default-locale lowercasing rule for lookups as vendorNameMap.
     */
    public static final Map<String, String> modelNameMap = new HashMap<String, String>() {{
        put("ASUSTeK Computer Inc. RT-N56U RT-N56U".toLowerCase(Locale.getDefault()),"华硕 RT-N56U");
        // A key put twice keeps its last value; the BR104H and HG532e pairs repeat identical
        // values, so the second put of each changes nothing.
        put("Huawei-3Com BR104H null".toLowerCase(Locale.getDefault()),"华为 BR104H");
        put("Huawei Technologies Co., Ltd. WS326 Huawei Model".toLowerCase(Locale.getDefault()),"华为 WS326");
        put("Huawei Technologies Co., Ltd. HG532e Huawei Mode".toLowerCase(Locale.getDefault()),"华为 HG532e");
        put("Huawei-3Com BR104H null".toLowerCase(Locale.getDefault()),"华为 BR104H");
        put("Huawei Technologies Co., Ltd. HG232f Huawei Model".toLowerCase(Locale.getDefault()),"华为 HG232f");
        put("Huawei Technologies Co., Ltd. HG532e Huawei Mode".toLowerCase(Locale.getDefault()),"华为 HG532e");
        // These four puts share one key, so only the last one survives and the entry maps to "网件
        // WGR614 V10".
        put("NETGEAR, Inc. WGR614v10 WGR614v10".toLowerCase(Locale.getDefault()),"网件 WGR614v10");
        put("NETGEAR, Inc. WGR614v10 WGR614v10".toLowerCase(Locale.getDefault()),"网件 WGR614v10");
        put("NETGEAR, Inc. WGR614v10 WGR614v10".toLowerCase(Locale.getDefault()),"网件 WGR614V10");
        put("NETGEAR, Inc. WGR614v10 WGR614v10".toLowerCase(Locale.getDefault()),"网件 WGR614 V10");
        put("NETGEAR, Inc. RangeMax N300 Wireless Router WNR2000v4".toLowerCase(Locale.getDefault()),"网件 WNR2000v4");
        put("WNR612".toLowerCase(Locale.getDefault()),"网件 WNR612");
        put("WNDR3400v2".toLowerCase(Locale.getDefault()),"网件 WNDR3400v2");
        put("FAST FW316R 1.0".toLowerCase(Locale.getDefault()),"迅捷 FAST FW316R");
        put("Fast FW153R 1.0".toLowerCase(Locale.getDefault()),"迅捷 Fast FW153R 1.0");
        put("FWR100".toLowerCase(Locale.getDefault()),"迅捷 FAST FWR100");
        put("fw150R".toLowerCase(Locale.getDefault()),"迅捷 Fast fw150R");
        put("H3C WBR204n WBR204n".toLowerCase(Locale.getDefault()),"华三 H3C WBR204n");
        put("MERCURY MW300R 4.0".toLowerCase(Locale.getDefault()),"水星 MW300R 4.0");
        put("Mercury MW153R 1.0".toLowerCase(Locale.getDefault()),"水星 MW153R 1.0");
        put("MERCURY MW316R 1.0".toLowerCase(Locale.getDefault()),"水星 MW316R 1.0");
        put("MERCURY MW305R 3.0".toLowerCase(Locale.getDefault()),"水星 MW305R 3.0");
        put("MERCURY MR804 9.0".toLowerCase(Locale.getDefault()),"水星 MR804 9.0");
        put("Mercury MW4530R 1.0".toLowerCase(Locale.getDefault()),"水星 MW4530R 1.0");
        put("MERCURY MW300R 9.0".toLowerCase(Locale.getDefault()),"水星 MW300R 9.0");
        put("D-Link DIR-600M 1".toLowerCase(Locale.getDefault()),"友讯 D-Link DIR-600M 1");
        put("D-LINK DIR-612 1.0.0".toLowerCase(Locale.getDefault()),"友讯 D-LINK DIR-612 1.0.0");
        put("D-Link DI-524M 1".toLowerCase(Locale.getDefault()),"友讯 D-Link DI-524M 1");
        put("dir-600a".toLowerCase(Locale.getDefault()),"友讯 D-link dir-600a");
        put("dsl-2740".toLowerCase(Locale.getDefault()),"友讯 D-link dsl-2740");
        put("dir-618".toLowerCase(Locale.getDefault()),"友讯 D-link dir-618");
        put("Tenda N4 v2".toLowerCase(Locale.getDefault()),"腾达 N4 v2");
        put("tenda f301 v2".toLowerCase(Locale.getDefault()),"腾达 f301 v2");
        put("tenda TEI402".toLowerCase(Locale.getDefault()),"腾达 TEI402");
        put("NH316".toLowerCase(Locale.getDefault()),"腾达 NH316");
        put("n30".toLowerCase(Locale.getDefault()),"腾达 n30");
        put("f322".toLowerCase(Locale.getDefault()),"腾达 f322");
        put("fwr310".toLowerCase(Locale.getDefault()),"腾达 fwr310");
        put("D820B".toLowerCase(Locale.getDefault()),"腾达 D820B");
        // The key keeps its double spaces, so only input with the same spacing matches it.
        put("DS041  TENDA  N300V2".toLowerCase(Locale.getDefault()),"腾达 N300V2");
        put("NET CORE NW604".toLowerCase(Locale.getDefault()),"磊科 NW604");
        put("NR235W".toLowerCase(Locale.getDefault()),"磊科 NR235W");
        put("FIR152M".toLowerCase(Locale.getDefault()),"斐讯 FIR152M");
        put("Phicomm FWR601-B2 947xx".toLowerCase(Locale.getDefault()),"斐讯 FWR-601");
        put("Xiaomi MiWiFi Router 20140801".toLowerCase(Locale.getDefault()),"小米mini路由器");
        put("Xiaomi MiWiFi Router 20140312".toLowerCase(Locale.getDefault()),"小米路由器");
        put("r6830".toLowerCase(Locale.getDefault()), "联想 newifi");
        put("360 C403 1.0".toLowerCase(Locale.getDefault()), "360安全路由器 P1");
        put("360 C455 1.0".toLowerCase(Locale.getDefault()), "360安全路由器 P1");
        put("Qihoo 360 C403 1.0".toLowerCase(Locale.getDefault()), "360安全路由器 P1");
        put("buffalo WHR-G300N V2".toLowerCase(Locale.getDefault()), "巴法络 WHR-G300N V2");
        put("RY RY router 1".toLowerCase(Locale.getDefault()),"联想 newifi mini");
        put("HiWiFi HiWiFi router 1".toLowerCase(Locale.getDefault()),"极路由 极贰S");
        put("Baidu Baidu Router 001".toLowerCase(Locale.getDefault()),"百度小度路由");
        put("Qihoo 360 C301 C301".toLowerCase(Locale.getDefault()),"360安全路由器");
    }};

    /**
     * Thirty colors in five runs of six shades: blues, then reds and pinks, greens, purples and
     * oranges, so index order follows that grouping.
     */
    public static final List<Integer> colorPalette = new ArrayList<Integer>() {
        {
            add(Color.rgb(0, 173, 255));
            add(Color.rgb(39, 186, 255));
            add(Color.rgb(37, 202, 255));
            add(Color.rgb(71, 210, 255));
            add(Color.rgb(95, 205, 240));
            add(Color.rgb(126, 211, 238));
            add(Color.rgb(232, 68, 79));
            add(Color.rgb(249, 85, 96));
            add(Color.rgb(251, 92, 128));
            add(Color.rgb(255, 108, 155));
            add(Color.rgb(255, 124, 166));
            add(Color.rgb(255, 138, 176));
            add(Color.rgb(29, 175, 49));
            add(Color.rgb(26, 185, 93));
            add(Color.rgb(35, 197, 74));
            add(Color.rgb(89, 195, 32));
            add(Color.rgb(143, 195, 32));
            add(Color.rgb(183, 195, 32));
            add(Color.rgb(157, 86, 250));
            add(Color.rgb(175, 90, 230));
            add(Color.rgb(198, 110, 244));
            add(Color.rgb(191, 99, 233));
            add(Color.rgb(219, 89, 228));
            add(Color.rgb(219, 109, 229));
            add(Color.rgb(255, 113, 0));
            add(Color.rgb(255, 126, 0));
            add(Color.rgb(255, 142, 32));
            add(Color.rgb(255, 155, 29));
            add(Color.rgb(242, 171, 23));
            add(Color.rgb(252, 183, 35));
        }
    };
}
