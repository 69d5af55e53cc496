/*
 * Identifies the Wi-Fi router over SSDP from a started Android service. Each start command
 * launches a thread that sends an ssdp:all search and waits for a reply from the gateway address.
 * It then downloads the description XML named in that reply and reads manufacturer, modelName and
 * modelNumber from it. An accepted device is written into static AppState fields and announced
 * with FOUND_SERVICE_ACTION. onDestroy calls stopSearch, which interrupts the latest search
 * thread.
 */
package cool.pang.running_router.bgService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cool.pang.running_router.ssdp.SsdpRequest;
import cool.pang.running_router.ssdp.SsdpSocket;
import cool.pang.running_router.network.PortalDetector;
import cool.pang.running_router.network.WifiNetworkInfo;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SsdpService extends Service {

    /**
     * Holds only the most recently started search thread; onStartCommand replaces it without
     * stopping an earlier one.
     */
    public Thread searchThread;
    public static final String SERVICE_TO_ACTIVITY = "SERVICE_TO_ACTIVITY";
    public static final String FOUND_SERVICE_ACTION = "ssdp_found_service";
    public static final String NOT_FOUND_SERVICE_ACTION = "ssdp_not_found_service";

    /**
     * Keys are full "manufacturer model number" strings, and only containsKey is used; a reply
     * matching a key is skipped, so the search keeps listening.
     */
    private static final Map<String, String> ROUTER_BRANDS = new HashMap<String, String>() {
        {
            put("Broadcom Corporation WPS X1", "小米路由器");
            put("Jane Doe Windows Media Connect compatible (MiniDLNA) 1", "小米路由器");
            put("Tenda WPS X1", "腾达路由器");
            put("Tenda Wireless-N Router Wireless-N Router", "腾达路由器");
            put("tcore Technology INC. WANDevice Netcore", "磊科路由器");
            put("Netcore Technology INC. WANDevice Netco", "磊科路由器");
            put("Wireless Wireless Router 1.0.0", "友讯 D-LINK 路由器");
            put("Netcore Technology INC. Netcore null", "磊科路由器");
            put("D-Link Corporation D-Link Router DIR-", "友讯 D-Link 路由器");
            put("D-Link D-Link Internet Gateway Device n", "友讯 D-Link 路由器");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service works only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command begins a fresh search thread, so repeated starts run searches side by
        // side.
        startSearch();
        Logger.verbose("ssdp","test");
        return super.onStartCommand(intent, flags, startId);
    }

    public void startSearch() {
        searchThread = new Thread() {
            @Override
            public void run() {
                SsdpSocket ssdpSocket = null;
                try {
                    SsdpRequest request = new SsdpRequest("ST:ssdp:all");
                    ssdpSocket = new SsdpSocket();
                    // The request is sent twice, so a single lost UDP datagram doesn't end
                    // discovery.
                    for (int i = 0; i < 2; i++) {
                        ssdpSocket.send(request.toString());
                    }
                    // Receives until a gateway reply passes the filters; the break after a match
                    // leads to FOUND_SERVICE_ACTION, and any exception leads to
                    // NOT_FOUND_SERVICE_ACTION.
                    while (true) {
                        DatagramPacket packet = ssdpSocket.receive();
                        // Built for each packet, so the reply is compared with the current
                        // gateway.
                        WifiNetworkInfo wifiInfo = new WifiNetworkInfo(SsdpService.this);
                        // Replies from other devices fall through, and the loop receives again.
                        if (packet.getAddress().getHostAddress().equals(wifiInfo.getGateway())) {                 //判断是否用路由器响应的
                            String result = new String(packet.getData()).trim();
                            // The lazy match takes the first URL ending in .xml. With no match,
                            // the whole reply text is requested as is, and any resulting exception
                            // leads to NOT_FOUND_SERVICE_ACTION.
                            Pattern pattern = Pattern.compile("http://.+?\\.xml");
                            Matcher matcher = pattern.matcher(result);
                            if (matcher.find()) {
                                result = matcher.group();
                            }
                            //尝试XML请求
                            HttpClient client = new DefaultHttpClient();
                            HttpGet get = new HttpGet(result);
                            HttpResponse response = client.execute(get);
                            HttpEntity entity = response.getEntity();
                            InputStream inputStream = entity.getContent();
                            // readStream ends each line with the two characters /n rather than a
                            // newline. Because of this, the tag patterns below, whose dot doesn't
                            // match line breaks, still find tags whose text spans several lines.
                            result = readStream(inputStream);
                            client.getConnectionManager().shutdown();
                            matcher = Pattern.compile("<manufacturer\\s*>(.*?)</manufacturer>").matcher(result);
                            String manufacturer = null;
                            if (matcher.find()) {
                                manufacturer = matcher.group(1);
                            }
                            matcher = Pattern.compile("<modelName\\s*>(.*?)</modelName>").matcher(result);
                            String model = null;
                            if (matcher.find()) {
                                // Strips the /n markers that readStream added.
                                model = matcher.group(1).replaceAll("/n", "");
                            }
                            matcher = Pattern.compile("<modelNumber\\s*>(.*?)</modelNumber>").matcher(result);
                            String version = null;
                            if (matcher.find()) {
                                version = matcher.group(1);
                            }
                            // A missing tag becomes the word null here, so modelName is never
                            // null; some ROUTER_BRANDS keys contain that word.
                            String modelName = manufacturer + " " + model + " " + version;
                            // This marker ends the whole search with NOT_FOUND_SERVICE_ACTION
                            // instead of waiting for another reply.
                            if (modelName != null && modelName.contains("MiWiFi")) {
                                sendBroadcast(new Intent(NOT_FOUND_SERVICE_ACTION));
                                return;
                            }
                            // Known-brand strings, and names containing the marker tested here in
                            // any case, are rejected, and the loop waits for another reply.
                            if (modelName == null || ROUTER_BRANDS.containsKey(modelName) || modelName.toLowerCase(Locale.getDefault()).contains("netcore".toLowerCase(Locale.getDefault()))) {
                                continue;
                            }
                            AppState.identifiedModel = model;
                            AppState.routerDescription = modelName;
                            AppState.identifyState = 1;
                            AppState.wifiSsid = wifiInfo.getSsid();
                            AppState.wifiBssid = wifiInfo.getBssid();
                            Logger.verbose("sound>>ssdp", modelName + ">>>" + AppState.routerDescription);
                            Logger.verbose("sound>>ssdp", result);
                            // For this description, PortalDetector is run against the gateway.
                            // When it reports needsLogin, a fixed description replaces both
                            // AppState.routerDescription and modelName, so the display-name lookup
                            // below uses the replacement.
                            if (AppState.routerDescription.contains("Xiaomi MiWiFi Router")) {
                                PortalDetector portalDetector = new PortalDetector(wifiInfo.getGateway());
                                portalDetector.detectPortal();
                                if (portalDetector.needsLogin) {
                                    AppState.routerDescription = "Xiaomi MIWIFI Router 20140801";
                                    modelName = AppState.routerDescription;
                                }
                            }
                            // An exact match on the lowercased name in modelNameMap wins.
                            // Otherwise the name is prefixed with the vendor of a contained
                            // vendorNameMap key, and since the loop keeps overwriting, the last
                            // matching key in iteration order wins. Only lowercase keys can match,
                            // because the name is lowercased first.
                            if (AppState.modelNameMap.containsKey(modelName.toLowerCase(Locale.getDefault()))) {
                                AppState.routerDisplayName = AppState.modelNameMap.get(modelName.toLowerCase(Locale.getDefault()));
                            } else {
                                AppState.routerDisplayName = modelName;
                                for (String key : AppState.vendorNameMap.keySet()) {
                                    if (modelName.toLowerCase(Locale.getDefault()).contains(key)) {
                                        AppState.routerDisplayName = AppState.vendorNameMap.get(key) + " " + modelName;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    sendBroadcast(new Intent(FOUND_SERVICE_ACTION));
                } catch (IOException e) {
                    e.printStackTrace();
                    sendBroadcast(new Intent(NOT_FOUND_SERVICE_ACTION));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendBroadcast(new Intent(NOT_FOUND_SERVICE_ACTION));
                } finally {
                    // The socket is closed on every exit path, including the early return for the
                    // excluded marker.
                    if (ssdpSocket != null) {
                        ssdpSocket.close();
                    }
                }
            }
        };

        searchThread.start();
    }

    @Override
    public void onDestroy() {
        stopSearch();
        super.onDestroy();
    }

    /**
     * The null check makes a second call do nothing; clearing the field drops the reference to the
     * interrupted thread.
     */
    public void stopSearch() {
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
    }

    /**
     * Reads the stream line by line in the platform default charset and closes it in the finally
     * block; an IOException partway through returns whatever text was read so far.
     */
    public String readStream(InputStream inStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "/n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
