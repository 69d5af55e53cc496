/*
 * Ranking response envelope: errno, msg, and data holding total and a list of RouterBean. It also
 * has two static requests that post the model and the current test score and deliver the parsed
 * result to a callback.
 */
package cool.pang.running_router.net;

import com.lzy.okgo.OkGo;

import cool.pang.running_router.type.AppState;

import java.util.List;

public class RouterRankBean implements JsonBean {
    public class RouterRankBeanData implements JsonBean {
        public int total;
        public List<RouterBean> list;
    }

    /**
     * Gson matches these fields to JSON keys by name, so renaming one leaves it unfilled.
     */
    public int errno;
    public String msg;
    public RouterRankBeanData data;

    /**
     * Sends the model and the test score kept in AppState; the request is retried
     * once.
     */
    public static void getCostRank(String model, JsonCallback<RouterRankBean> callback) {
        OkGo.<RouterRankBean>post(ApiConfig.getCostListsUrl())
                .params("model", model)
                .params("score", AppState.testScore)
                .retryCount(1)
                .execute(callback);
    }

    /**
     * Same as getCostRank but sent to the mark-list endpoint; AppState.testScore is read at call
     * time, so it must be set before this is called.
     */
    public static void getRank(String model, JsonCallback<RouterRankBean> callback) {
        OkGo.<RouterRankBean>post(ApiConfig.getMarkListsUrl())
                .params("model", model)
                .params("score", AppState.testScore)
                .retryCount(1)
                .execute(callback);
    }

}
