/*
 * Builds the server endpoint URLs from one base address and sends the feedback form post with
 * OkGo.
 */
package cool.pang.running_router.net;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.PostRequest;

import java.io.File;

public class ApiConfig {
    public static final String IP_BASE_URL = "http://203.0.113.7/";
    public static final String BASE_URL = "http://api.app.example/";
    public static final boolean DEBUG = false;

    public static String getBaseUrl() {
        // The JVM system property api.base.url, when set, replaces BASE_URL and is read on each
        // call; e.g. with it unset, getMarkListsUrl returns BASE_URL followed by
        // lxp/lxp/getMarkLists.
        return System.getProperty("api.base.url", BASE_URL);
    }

    public static String getTestResultUrl() {
        return getBaseUrl() + "lxp/lxp/getTestresult";
    }

    public static String getMarkListsUrl() {
        return getBaseUrl() + "lxp/lxp/getMarkLists";
    }

    public static String getCostListsUrl() {
        return getBaseUrl() + "lxp/lxp/getCostLists";
    }

    public static String getBrandsUrl() {
        return getBaseUrl() + "lxp/lxp/getBrandLists";
    }

    // 提交反馈：文字，有图片时连同图片（表单字段 content 与 file）
    public static void postFeedback(String text, File picFile, JsonCallback<BaseNetBean> callback) {
        PostRequest<BaseNetBean> request = OkGo.<BaseNetBean>post(getBaseUrl() + "lxp/lxp/feedback").params("content", text);
        if (picFile != null) {
            request.params("file", picFile);
        }
        // OkGo's execute is asynchronous; the outcome reaches the callback, which parses it into
        // BaseNetBean.
        request.execute(callback);
    }
}
