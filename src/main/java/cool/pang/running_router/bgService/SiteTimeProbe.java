/*
 * Gets a time for each configured host from CurlTimer.fetchCurlTime and returns a JSON array of
 * host and curTime objects.
 */
package cool.pang.running_router.bgService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cool.pang.running_router.network.CurlTimer;

public class SiteTimeProbe {

    CurlTimer timeUtil = new CurlTimer();

    /**
     * Read once for each instance from the site.hosts system property and split on commas, with no
     * trimming.
     */
    public String[] hosts = System.getProperty("site.hosts", "www.baidu.com,www.taobao.com,www.jd.com,www.youku.com,www.aiqiyi.com").split(",");

    public String buildHostTimesJson() {
        JSONArray jsonArray = new JSONArray();
        // A host whose entry fails with a JSONException is left out of the array.
        for (String host : hosts) {
            JSONObject json = new JSONObject();
            try {
                json.put("host", host);
                json.put("curTime", CurlTimer.fetchCurlTime(host));
                jsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }
}
