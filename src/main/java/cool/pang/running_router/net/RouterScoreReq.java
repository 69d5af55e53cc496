/*
 * Gson model for the score-test response and the call that requests it. Bean is the envelope; its
 * data is a Score with a total, a rate, two descriptions and five grouped sections (comments,
 * hardware, Wi-Fi, special, system). Each section carries a quantity, a section score and named
 * ItemInfo entries. request posts the router model and the Wi-Fi info string and hands the parsed
 * Bean to the callback.
 */
package cool.pang.running_router.net;

import com.lzy.okgo.OkGo;

public class RouterScoreReq implements JsonBean{
   
    /**
     * Gson fills every class here by field name, so a renamed field no longer receives its JSON
     * value.
     */
    public class Bean implements JsonBean{
        public int errno;
        public String msg;
        public Score data;
    }

    public class Score implements JsonBean{
        public String total_score;
        public int failed;
        public String rate;
        public Desc desc;
        public Comment comment;
        public HwScore hardware;
        public WifiInfo wifi;
        public SpecialInfo special;
        public SystemInfo system;
    }

    public class Desc implements JsonBean{
        public String desc1;
        public String desc2;
    }

    public class Comment implements JsonBean{
        public int quantity;
        public String score;
        public ItemInfo commentnums;
        public ItemInfo goodcommentrate;
    }

    public class HwScore implements JsonBean{
        public int quantity;
        public String score;
        public ItemInfo cpu;
        public ItemInfo ram_size;
        public ItemInfo flash_size;
        public ItemInfo usb;
        public ItemInfo antenna;
        public ItemInfo wifirate;
        public ItemInfo portnum;
    }

    /**
     * Not android.net.wifi.WifiInfo; this holds the Wi-Fi section of the score.
     */
    public class WifiInfo implements JsonBean{
        public int quantity;
        public String score;
        public ItemInfo wifiwlrate;
        public ItemInfo wifisafe;
        public ItemInfo wifitime;
        public ItemInfo wifinature;
    }

    /**
     * One scored item: a numeric amount and its text.
     */
    public class ItemInfo implements JsonBean{
        public int amount;
        public String info;
    }

    public class SpecialInfo implements JsonBean{
        public int quantity;
        public String score;
        public ItemInfo liukong;
        public ItemInfo store;
        public ItemInfo safe;
    }

    public class SystemInfo implements JsonBean{
        public int quantity;
        public String score;
        public ItemInfo os;
        public ItemInfo yiyong;
    }

    public static void request(String model,String wifiInfo,JsonCallback<Bean> callback) {
        // The catch covers only exceptions thrown while building or enqueuing the request; network
        // and parsing failures are reported through the callback.
        try {
            OkGo.<Bean>post(ApiConfig.getTestResultUrl())
                    .params("model", model)
                    .params("wifiInfo", wifiInfo)
                    .retryCount(1)
                    .execute(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
