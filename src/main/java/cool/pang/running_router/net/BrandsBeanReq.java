/*
 * Posts to the brands URL and hands the JSON reply to the caller's callback as nested beans: error
 * number, message, and a list of brands, each with its model names.
 */
package cool.pang.running_router.net;

import com.lzy.okgo.OkGo;

import java.util.List;

public class BrandsBeanReq implements JsonBean {

    public static void request(JsonCallback<Bean> callback) {
        try {
            // One retry is allowed; an exception thrown while the request is built or queued is
            // only printed, so the callback is then never called.
            OkGo.<Bean>post(ApiConfig.getBrandsUrl()).retryCount(1).execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class Bean implements JsonBean {
        public BrandsBean data;
        public int errno;
        public String msg;
    }

    public class BrandsBean implements JsonBean {
        public List<Brand> brandlists;
    }

    public class Brand implements JsonBean {
        public String brand;
        public List<String> models;
    }
}
