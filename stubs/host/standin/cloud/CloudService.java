// Stand-in for the app's cloud service (net/ApiConfig.BASE_URL): scores, rankings, brands, feedback and the router score query, computed from the requests and routers.csv.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cool.pang.running_router.cloud.RequestMsg;
import cool.pang.running_router.cloud.ResponseMsg;
import cool.pang.running_router.cloud.RouterInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 the paths the app builds from ApiConfig.getBaseUrl():
 * lxp/lxp/getTestresult (model, wifiInfo), lxp/lxp/getMarkLists and lxp/lxp/getCostLists (model, score),
 * lxp/lxp/getBrandLists, lxp/lxp/feedback (content, file) and lxp/lxp/routerScore (protobuf
 * RequestMsg.Message in, RouterInfo out); any other path answers a small page, for the sites the router test times.
 * Recorded scores live in memory; feedback is kept under the folder given at start.
 */
public class CloudService {
    /** Feature names by index, as FinalResultActivity lists them. */
    static final String[] FEATURES = {"VPN支持", "防火墙", "WDS功能", "无线MAC地址过滤", "流量统计",
            "远程Web管理", "Qos限速功能", "WPS功能", "USB接口"};

    static final class Router {
        String brand, model, cpu;
        int mhz, ram, flash, usb, antennas, ports, rate, price;
        List<Integer> features = new ArrayList<>();

        String name() {
            return brand + " " + model;
        }

        boolean has(int feature) {
            return features.contains(feature);
        }
    }

    /** One group of scored items (hardware, wifi, ...), in the form RouterScoreReq reads. */
    static final class Group {
        final JsonObject json = new JsonObject();
        int points, max, quantity;
        double worst = 2;
        String advice;

        Group item(String key, int amount, int most, String info, String advice) {
            amount = Math.max(0, Math.min(most, amount));
            JsonObject item = new JsonObject();
            item.addProperty("amount", amount);
            item.addProperty("info", info);
            json.add(key, item);
            points += amount;
            max += most;
            quantity++;
            if ((double) amount / most < worst) {
                worst = (double) amount / most;
                this.advice = advice;
            }
            return this;
        }

        JsonObject done() {
            json.addProperty("quantity", quantity);
            json.addProperty("score", String.valueOf(points));
            return json;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "cloud-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final File folder;
    private final List<Router> routers = new ArrayList<>();
    /** Scores sent to the ranking lists, by model. */
    private final Map<String, List<Integer>> scores = new LinkedHashMap<>();
    /** Points of the last wireless test, by model (0-40). */
    private final Map<String, Integer> localTests = new HashMap<>();
    /** total_score sent with a router score query, by model. */
    private final Map<String, Integer> cloudScores = new LinkedHashMap<>();
    private final List<RequestMsg.RouterScoreAsk> asks = new ArrayList<>();
    private int feedbackCount;

    private CloudService(int port, File folder) throws IOException {
        this.folder = folder;
        loadRouters();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().startsWith("/lxp/")) {
                send(exchange, 200, "text/html; charset=utf-8", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        json("getTestresult", p -> testResult(text(p, "model"), text(p, "wifiInfo")));
        json("getMarkLists", p -> rankList(text(p, "model"), number(text(p, "score")), false));
        json("getCostLists", p -> rankList(text(p, "model"), number(text(p, "score")), true));
        json("getBrandLists", p -> brands());
        json("feedback", p -> feedback(text(p, "content"), p.get("file") instanceof Upload ? (Upload) p.get("file") : null));
        server.createContext("/lxp/lxp/routerScore", handler(exchange -> {
            RequestMsg.Message message = RequestMsg.Message.parseFrom(exchange.getRequestBody().readAllBytes());
            if (!message.hasRouterScoreQuery() || message.getRouterScoreQuery().getAsksCount() == 0) {
                send(exchange, 400, "text/plain", "no ask".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/x-protobuf", routerScore(message.getRouterScoreQuery().getAsks(0)).toByteArray());
        }));
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on the given port of 127.0.0.1 (0 = a free one), keeping feedback under folder. */
    public static CloudService start(int port, File folder) throws IOException {
        return new CloudService(port, folder);
    }

    /** For the host: starts on a free port with its folder under target/ and gives the base URL. */
    public static String startOnFreePort() throws IOException {
        return start(0, new File("target", "standin-cloud")).getBaseUrl();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the api.base.url setting (ends in a slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Arguments [port] [folder], or the settings cloud.port (8080) and cloud.dir (target/standin-cloud):
     * -Dexec.args would also replace the arguments of the pom's own exec steps.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("cloud.port", "8080"));
        File folder = new File(args.length > 1 ? args[1] : System.getProperty("cloud.dir", "target/standin-cloud"));
        CloudService service = start(port, folder);
        System.out.println("Cloud stand-in at " + service.getBaseUrl() + " (set -Dapi.base.url=" + service.getBaseUrl() + ")");
        Thread.currentThread().join();
    }

    // ---- answers ----

    synchronized JsonObject testResult(String model, String wifiInfo) {
        Router router = find(model);
        JsonObject diag = null;
        try {
            JsonElement parsed = JsonParser.parseString(wifiInfo);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().size() > 0) {
                diag = parsed.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // no diagnostics
        }
        if (router == null && diag == null) {
            return answer(1, "未识别的路由器型号，也没有收到测试数据", null);
        }
        String key = router != null ? router.name() : model.trim();
        JsonObject data = new JsonObject();
        Group wifi = null;
        boolean unreachable = false;
        int total;
        if (diag != null) {
            wifi = wifi(diag, router);
            unreachable = number(diag, "ping", "smallPackageTimes") < 0;
            data.add("wifi", wifi.done());
            if (!key.isEmpty()) {
                localTests.put(key, wifi.points);
            }
        }
        if (router != null) {
            Group hardware = hardware(router), special = special(router), system = system(router);
            data.add("hardware", hardware.done());
            data.add("special", special.done());
            data.add("system", system.done());
            int points = hardware.points + special.points + system.points;
            total = wifi != null ? points + wifi.points
                    : Math.round(100f * points / (hardware.max + special.max + system.max));
        } else {
            total = Math.round(100f * wifi.points / wifi.max);
        }
        data.add("comment", comment(key).done());
        data.addProperty("total_score", String.valueOf(total));
        data.addProperty("failed", diag == null || unreachable ? 1 : 0);
        int below = 0, ranked = 0;
        for (int score : ranking().values()) {
            ranked++;
            below += score < total ? 1 : 0;
        }
        data.addProperty("rate", "超过了" + (ranked == 0 ? 0 : 100 * below / ranked) + "%的路由器");
        JsonObject desc = new JsonObject();
        desc.addProperty("desc1", total >= 85 ? "路由器中的战斗机，性能出众！"
                : total >= 70 ? "表现良好，日常使用很流畅"
                : total >= 55 ? "表现一般，用的人多时可能卡顿" : "表现较差，建议检查设置或更换路由器");
        desc.addProperty("desc2", diag == null ? "没有收到测试数据，只按硬件配置评分，请重新测试"
                : unreachable ? "网关没有应答，请确认手机连着这台路由器后重新测试"
                : router == null ? "未识别路由器型号，只按无线测试评分"
                : wifi.worst >= 1 ? "各项表现均衡，继续保持" : wifi.advice);
        data.add("desc", desc);
        return answer(0, "ok", data);
    }

    synchronized JsonObject rankList(String model, int score, boolean cost) {
        Router router = find(model);
        String key = router != null ? router.name() : model.trim();
        boolean own = !key.isEmpty() && score > 0;
        if (own) {
            scores.computeIfAbsent(key, k -> new ArrayList<>()).add(score);
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ranking().entrySet()) {
            Router ranked = find(entry.getKey());
            if (!cost) {
                rows.add(entry);
            } else if (ranked != null) {
                rows.add(Map.entry(entry.getKey(), Math.round(entry.getValue() * 100f / ranked.price)));
            }
        }
        rows.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        JsonArray list = new JsonArray();
        if (own && (!cost || router != null)) {
            int value = cost ? Math.round(score * 100f / router.price) : score;
            int rank = 1;
            for (Map.Entry<String, Integer> row : rows) {
                rank += !row.getKey().equals(key) && row.getValue() > value ? 1 : 0;
            }
            list.add(rankRow(key, value, rank, 1));
        }
        for (int i = 0; i < rows.size(); i++) {
            list.add(rankRow(rows.get(i).getKey(), rows.get(i).getValue(), i + 1, rows.get(i).getKey().equals(key) ? 1 : 0));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", rows.size());
        data.add("list", list);
        return answer(0, "ok", data);
    }

    private JsonObject rankRow(String model, int score, int rank, int status) {
        Router router = find(model);
        JsonObject row = new JsonObject();
        row.addProperty("model", model);
        row.addProperty("logo", router != null ? router.brand : "");
        row.addProperty("score", score);
        row.addProperty("rank", rank);
        row.addProperty("status", status);
        return row;
    }

    synchronized JsonObject brands() {
        Map<String, JsonArray> byBrand = new LinkedHashMap<>();
        for (Router router : routers) {
            byBrand.computeIfAbsent(router.brand, b -> new JsonArray()).add(router.model);
        }
        JsonArray brandlists = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byBrand.entrySet()) {
            JsonObject brand = new JsonObject();
            brand.addProperty("brand", entry.getKey());
            brand.add("models", entry.getValue());
            brandlists.add(brand);
        }
        JsonObject data = new JsonObject();
        data.add("brandlists", brandlists);
        return answer(0, "ok", data);
    }

    synchronized JsonObject feedback(String content, Upload file) throws IOException {
        if (content.trim().isEmpty() && (file == null || file.bytes.length == 0)) {
            return answer(1, "反馈内容不能为空", null);
        }
        File dir = new File(new File(folder, "feedback"), System.currentTimeMillis() + "-" + (++feedbackCount));
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Files.write(new File(dir, "content.txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (file != null) {
            String name = new File(file.name.isEmpty() ? "picture" : file.name).getName().replaceAll("[^\\w.-]", "_");
            Files.write(new File(dir, name).toPath(), file.bytes);
        }
        return answer(0, "感谢您的反馈", null);
    }

    synchronized RouterInfo routerScore(RequestMsg.RouterScoreAsk ask) {
        asks.add(ask);
        Router router = find(ask.getModel());
        if (router == null) {
            router = find(ask.getSsid());
        }
        String key = router != null ? router.name() : ask.getModel().trim();
        if (ask.hasTotalScore() && ask.getTotalScore() >= 0 && !key.isEmpty()) {
            cloudScores.put(key, ask.getTotalScore());
        }
        RouterInfo.Builder info = RouterInfo.newBuilder().setModel(key);
        if (router != null) {
            Group hardware = hardware(router), special = special(router), system = system(router);
            info.setHardwareScore(Math.round(1000f * hardware.points / hardware.max))
                    .setFunctionScore(Math.round(1000f * (special.points + system.points) / (special.max + system.max)))
                    .setCpu(router.cpu).setCpuMhz(router.mhz).setRamMb(router.ram).setFlashMb(router.flash)
                    .setWifiRate(router.rate).addAllFeatures(router.features);
        }
        Integer local = localTests.get(key);
        info.setLocalTestScore(local == null ? 0 : Math.round(1000f * local / 40));
        Map<String, Integer> all = new LinkedHashMap<>();
        for (Router other : routers) {
            all.put(other.name(), cloudScore(other.name(), other));
        }
        all.putAll(cloudScores);
        int mine = ask.hasTotalScore() && ask.getTotalScore() >= 0 ? ask.getTotalScore()
                : info.getHardwareScore() + info.getFunctionScore() + info.getLocalTestScore();
        all.remove(key);
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(all.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> entry : sorted) {
            ResponseMsg.RouterScoreRank rank = ResponseMsg.RouterScoreRank.newBuilder()
                    .setModel(entry.getKey()).setScore(entry.getValue()).build();
            if (entry.getValue() > mine) {
                info.addTopRanks(rank);
            } else {
                info.addDownRanks(rank);
            }
        }
        return info.build();
    }

    // ---- scoring ----

    static Group hardware(Router r) {
        return new Group()
                .item("cpu", Math.round(r.mhz / 125f), 8, "处理器 " + r.cpu + " " + r.mhz + "MHz", "处理器偏弱")
                .item("ram_size", log2(r.ram / 8), 6, "内存 " + r.ram + "MB", "内存偏小")
                .item("flash_size", log2(r.flash / 2), 4, "闪存 " + r.flash + "MB", "闪存偏小")
                .item("usb", r.usb * 2, 4, r.usb > 0 ? "USB接口 " + r.usb + "个" : "无USB接口", "没有USB接口")
                .item("antenna", r.antennas, 5, "天线 " + r.antennas + "根", "天线偏少")
                .item("wifirate", (int) Math.round(Math.log(r.rate / 75.0) / Math.log(2)), 5, "无线速率 " + r.rate + "Mbps", "无线速率偏低")
                .item("portnum", r.ports - 2, 3, "有线端口 " + r.ports + "个", "有线端口偏少");
    }

    static Group special(Router r) {
        return new Group()
                .item("liukong", (r.has(4) ? 2 : 0) + (r.has(6) ? 3 : 0), 5, "流量控制：" + names(r, 4, 6), "没有流量控制")
                .item("store", (r.usb > 0 || r.has(8) ? 3 : 0) + (r.flash >= 16 ? 2 : 0), 5,
                        "存储扩展：USB " + r.usb + "个，闪存 " + r.flash + "MB", "不能扩展存储")
                .item("safe", (r.has(0) ? 2 : 0) + (r.has(1) ? 2 : 0) + (r.has(3) ? 1 : 0), 5, "安全功能：" + names(r, 0, 1, 3), "安全功能少");
    }

    static Group system(Router r) {
        return new Group()
                .item("os", 1 + r.features.size() / 2, 5, "固件功能 " + r.features.size() + " 项", "固件功能少")
                .item("yiyong", (r.has(7) ? 2 : 0) + (r.has(5) ? 2 : 0) + (r.has(2) ? 1 : 0), 5, "易用：" + names(r, 7, 5, 2), "设置不够方便");
    }

    /** The wireless test: link speed, packet loss, delay and site times, signal (0-40). */
    static Group wifi(JsonObject diag, Router r) {
        int link = (int) number(diag, "linkSpeed");
        int usable = r == null ? link : Math.min(link, r.rate);
        double rtt = number(diag, "ping", "smallPackageTimes");
        int smallLoss = (int) number(diag, "ping", "smallPackageLoss");
        int bigLoss = (int) number(diag, "ping", "bigPackageLoss");
        int rttPoints = rtt < 0 ? 0 : 5 - (int) Math.floor(Math.max(0, rtt - 5) / 10);
        double sitePoints = 0, siteTime = 0;
        int sites = 0, answered = 0;
        if (diag.has("curl") && diag.get("curl").isJsonArray()) {
            for (JsonElement site : diag.getAsJsonArray("curl")) {
                sites++;
                double t = site.isJsonObject() ? number(site.getAsJsonObject(), "curTime") : -1;
                if (t > 0) {
                    answered++;
                    siteTime += t;
                    sitePoints += t <= 0.3 ? 1 : t <= 1 ? 0.6 : 0.3;
                }
            }
        }
        int rssi = diag.has("rssi") ? (int) number(diag, "rssi") : -127;
        return new Group()
                .item("wifiwlrate", Math.round(usable / 30f), 10, "连接速率 " + link + "Mbps", "连接速率偏低，请靠近路由器或换用5GHz")
                .item("wifisafe", rtt < 0 ? 0 : 10 - Math.round((smallLoss + bigLoss) / 20f), 10,
                        rtt < 0 ? "网关无应答" : "丢包率 小包" + smallLoss + "% 大包" + bigLoss + "%", "丢包较多，请检查干扰或更换信道")
                .item("wifitime", rttPoints + (sites == 0 ? 0 : (int) Math.round(5 * sitePoints / sites)), 10,
                        String.format(Locale.ROOT, "延时 %.1fms，网站 %d/%d 平均 %.2fs", Math.max(rtt, 0), answered, sites,
                                answered == 0 ? 0 : siteTime / answered), "延时偏高，网页打开较慢")
                .item("wifinature", Math.round((rssi + 90) / 5f), 10, "信号强度 " + rssi + "dBm", "信号较弱，请靠近路由器后重新测试");
    }

    /** Users' view of the model: how often it was scored and how often 60 or more. */
    private Group comment(String key) {
        List<Integer> recorded = scores.getOrDefault(key, new ArrayList<>());
        int good = 0;
        for (int score : recorded) {
            good += score >= 60 ? 1 : 0;
        }
        int n = recorded.size();
        return new Group()
                .item("commentnums", n, 5, "已有 " + n + " 次评测", null)
                .item("goodcommentrate", n == 0 ? 0 : Math.round(5f * good / n), 5,
                        n == 0 ? "暂无评价" : "好评率 " + (100 * good / n) + "%", null);
    }

    /** Score estimated from the hardware, features and firmware alone (0-100). */
    static int estimate(Router r) {
        Group hardware = hardware(r), special = special(r), system = system(r);
        return Math.round(100f * (hardware.points + special.points + system.points) / (hardware.max + special.max + system.max));
    }

    /** Each model's ranking score: the mean of the scores sent for it, else its estimate. */
    private Map<String, Integer> ranking() {
        Map<String, Integer> ranking = new LinkedHashMap<>();
        for (Router router : routers) {
            ranking.put(router.name(), estimate(router));
        }
        for (Map.Entry<String, List<Integer>> entry : scores.entrySet()) {
            int sum = 0;
            for (int score : entry.getValue()) {
                sum += score;
            }
            ranking.put(entry.getKey(), Math.round((float) sum / entry.getValue().size()));
        }
        return ranking;
    }

    private int cloudScore(String key, Router r) {
        Integer local = localTests.get(key);
        Group hardware = hardware(r), special = special(r), system = system(r);
        return Math.round(1000f * hardware.points / hardware.max)
                + Math.round(1000f * (special.points + system.points) / (special.max + system.max))
                + (local == null ? 0 : Math.round(1000f * local / 40));
    }

    // ---- data ----

    private void loadRouters() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CloudService.class.getResourceAsStream("routers.csv"), StandardCharsets.UTF_8))) {
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(",", -1);
                if (f.length < 12) {
                    continue;
                }
                Router r = new Router();
                r.brand = f[0];
                r.model = f[1];
                r.cpu = f[2];
                r.mhz = Integer.parseInt(f[3]);
                r.ram = Integer.parseInt(f[4]);
                r.flash = Integer.parseInt(f[5]);
                r.usb = Integer.parseInt(f[6]);
                r.antennas = Integer.parseInt(f[7]);
                r.ports = Integer.parseInt(f[8]);
                r.rate = Integer.parseInt(f[9]);
                for (String feature : f[10].split("\\|")) {
                    if (!feature.isEmpty()) {
                        r.features.add(Integer.parseInt(feature));
                    }
                }
                r.price = Integer.parseInt(f[11]);
                routers.add(r);
            }
        }
    }

    /** The data model a name means: same letters and digits as "model" or "brand model", else the longest model it contains. */
    Router find(String name) {
        String wanted = normal(name);
        Router best = null;
        for (Router r : routers) {
            String model = normal(r.model);
            if (wanted.equals(model) || wanted.equals(normal(r.name()))) {
                return r;
            }
            if (!wanted.isEmpty() && wanted.contains(model) && (best == null || model.length() > normal(best.model).length())) {
                best = r;
            }
        }
        return best;
    }

    private static String normal(String name) {
        return name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
    }

    private static String names(Router r, int... features) {
        StringBuilder out = new StringBuilder();
        for (int feature : features) {
            if (r.has(feature)) {
                out.append(out.length() > 0 ? "、" : "").append(FEATURES[feature]);
            }
        }
        return out.length() > 0 ? out.toString() : "无";
    }

    private static int log2(int value) {
        return value <= 1 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
    }

    /** A number inside nested objects, given as a number or a string; -1 when missing. */
    static double number(JsonObject json, String... path) {
        JsonElement at = json;
        for (String key : path) {
            if (at == null || !at.isJsonObject() || !at.getAsJsonObject().has(key)) {
                return -1;
            }
            at = at.getAsJsonObject().get(key);
        }
        try {
            return Double.parseDouble(at.getAsString().trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject answer(int errno, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errno", errno);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    // ---- HTTP ----

    static final class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    interface Answer {
        JsonObject answer(Map<String, Object> params) throws IOException;
    }

    interface Exchange {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void json(String path, Answer answer) {
        server.createContext("/lxp/lxp/" + path, handler(exchange -> send(exchange, 200, "application/json; charset=utf-8",
                answer.answer(params(exchange)).toString().getBytes(StandardCharsets.UTF_8))));
    }

    private static HttpHandler handler(Exchange exchange) {
        return http -> {
            try {
                exchange.handle(http);
            } catch (IOException | RuntimeException e) {
                send(http, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static String text(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** Query and body parameters: url-encoded form or multipart (a file part becomes an Upload). */
    private static Map<String, Object> params(HttpExchange exchange) throws IOException {
        Map<String, Object> params = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && boundary.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.group(1);
            int at = all.indexOf(delimiter);
            while (at >= 0 && !all.startsWith("--", at + delimiter.length())) {
                int start = all.indexOf("\r\n", at) + 2;
                int end = all.indexOf("\r\n" + delimiter, start);
                int split = all.indexOf("\r\n\r\n", start);
                if (end < 0 || split < 0 || split > end) {
                    break;
                }
                String headers = all.substring(start, split);
                byte[] content = all.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    params.put(name.group(1), file.find() ? new Upload(file.group(1), content)
                            : new String(content, StandardCharsets.UTF_8));
                }
                at = end + 2;
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void form(String encoded, Map<String, Object> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
