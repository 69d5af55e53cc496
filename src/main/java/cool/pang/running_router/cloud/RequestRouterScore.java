/*
 * Sends a protobuf request over HTTP and copies the router fields of the reply into the shared
 * AppState statics. The call blocks up to its timeouts and reports failure only in the log.
 */
package cool.pang.running_router.cloud;

import android.util.Log;

import cool.pang.running_router.net.ApiConfig;
import cool.pang.running_router.type.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 向云端查询路由器评分，阻塞执行，只在服务的工作线程里调用。
 * 请求：POST ApiConfig.getBaseUrl() + "lxp/lxp/routerScore"，Content-Type application/x-protobuf，
 * 正文是 RequestMsg.Message 的字节；应答：HTTP 200，正文是 RouterInfo 的字节（src/main/proto）。
 */
public class RequestRouterScore {

    public void doGet(RequestMsg.Message.Builder message) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + "lxp/lxp/routerScore").openConnection();
            // Each timeout is 10 seconds, so a silent server can block up to about 10 s to connect
            // plus 10 s for each read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            OutputStream out = conn.getOutputStream();
            // build() takes the builder's current fields, and writing the bytes is what gives the
            // POST its body.
            message.build().writeTo(out);
            out.close();
            // getInputStream sends the request and throws IOException on an error status, so a
            // failed reply ends in the catch and leaves AppState unchanged.
            InputStream in = conn.getInputStream();
            RouterInfo router = RouterInfo.parseFrom(in);
            in.close();
            conn.disconnect();

            // AppState is written only after the whole reply has parsed, so a failed query keeps
            // the previous router's values.
            AppState.currentRouter = router;
            // 硬件页面读取的字段：处理器名、主频、内存、闪存、无线速率、特色功能
            AppState.cpuName = router.getCpu();
            AppState.cpuMhz = router.getCpuMhz();
            AppState.ramMb = router.getRamMb();
            AppState.flashMb = router.getFlashMb();
            AppState.wifiRateMbps = router.getWifiRate();
            // The feature ids are copied into a new ArrayList rather than kept as the message's
            // own list.
            AppState.featureIds = new ArrayList<>(router.getFeaturesList());
        } catch (IOException e) {
            // Any IOException, including a protobuf parse failure, is logged and swallowed, and
            // the method returns normally either way.
            Log.w("RequestRouterScore", "router score query failed", e);
        }
    }
}
