/*
 * Builds a router score query message and passes it to RequestRouterScore for sending.
 * loadParameter copies router fields from a RequestParameter. submitScore then fills a
 * RouterScoreAsk, skipping null strings and -1 numbers, attaches every entry of the shared
 * AppState.rttSamples map as a key/value pair, and wraps the query in a Message carrying a device
 * id. That id is the MD5 hex digest of the telephony device id, the Android ID and the serial
 * number joined together.
 */
package cool.pang.running_router.network;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.protobuf.ByteString;

import cool.pang.running_router.cloud.RequestMsg;
import cool.pang.running_router.cloud.RequestParameter;
import cool.pang.running_router.cloud.RequestRouterScore;
import cool.pang.running_router.type.AppState;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ScoreSubmitter {
    private Context context;

    /**
     * These defaults hold until loadParameter runs; without it, submitScore sends id 0, empty
     * strings and 0 for both numeric fields.
     */
    private int routerId = 0;
    private String ssid = "";
    private String model = "";
    private String mac = "";
    private String dbm = "";
    private int useDefaultPwd = 0;
    private int totalScore = 0;

    public ScoreSubmitter(Context context) {
        this.context = context;
    }

    /**
     * Should be called before submitScore; each call replaces all seven fields.
     */
    public void loadParameter(RequestParameter request) {
        this.routerId = request.getId();
        this.ssid = request.getSsid();
        this.model = request.getModel();
        this.mac = request.getMac();
        this.dbm = request.getDbm();
        this.useDefaultPwd = request.getUseDefaultPwd();
        this.totalScore = request.getTotalScore();
    }

    public void submitScore() {
        RequestMsg.RouterScoreAsk.Builder ask = RequestMsg.RouterScoreAsk.newBuilder();
        ask.setId(this.routerId);
        if (this.model != null) {
            ask.setModel(this.model);
        }
        if (this.ssid != null) {
            ask.setSsid(this.ssid);
        }
        if (this.mac != null) {
            ask.setMac(this.mac);
        }
        if (this.dbm != null) {
            ask.setDbm(this.dbm);
        }
        // A value of -1 marks the field as unset and leaves it out of the message.
        if (this.useDefaultPwd != -1) {
            ask.setUseDefaultPwd(this.useDefaultPwd);
        }
        if (this.totalScore != -1) {
            ask.setTotalScore(this.totalScore);
        }

        if (AppState.rttSamples.size() != 0) {
            // One builder is reused for every entry, and addExts builds a message from its current
            // state, so each entry gets its own key/value pair.
            RequestMsg.StringPair.Builder exts = RequestMsg.StringPair.newBuilder();
            // The map is read, not cleared, so entries exported earlier are sent again on the next
            // submit.
            for (String key : AppState.rttSamples.keySet()) {
                ByteString bkey = ByteString.copyFromUtf8(key);
                ByteString bvalue = ByteString.copyFromUtf8(AppState.rttSamples.get(key));
                exts.setKey(bkey);
                exts.setValue(bvalue);
                ask.addExts(exts);
            }
        }
        RequestMsg.RouterScoreQuery.Builder query = RequestMsg.RouterScoreQuery.newBuilder();
        query.addAsks(ask);

        RequestMsg.Message.Builder builder = RequestMsg.Message.newBuilder();
        // The device id comes from getDeviceMid; the product, combo, debug, uv and rule group
        // values are fixed.
        builder.setMid(getDeviceMid(context));
        builder.setProduct("luxiaopang");
        builder.setCombo("luxiaopang");
        builder.setDebug(false);
        builder.setUv(1);
        builder.setRuleGroupId("1");
        builder.setRouterScoreQuery(query);
        new RequestRouterScore().doGet(builder);
    }

    // 读取设备SN
    private String readSerialNumber() {
        String serial = "";
        try {
            // SystemProperties is reached by reflection, and any failure gives an empty serial.
            Class<?> c = Class.forName("android.os.SystemProperties");
            serial = (String) c.getMethod("get", String.class).invoke(c, "ro.serialno");
        } catch (Exception ignored) {
        }
        return serial;
    }

    private String md5Hex(String str) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(str.getBytes("UTF-8"));
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        // Each byte becomes two lowercase hex digits, zero-padded, so 0x0a becomes "0a" and a
        // 16-byte MD5 digest yields 32 characters.
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            if (Integer.toHexString(0xFF & hash[i]).length() == 1) {
                hexString.append("0").append(Integer.toHexString(0xFF & hash[i]));
            } else {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hexString.toString();
    }

    private String getDeviceMid(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Java string concatenation turns a null part into the text "null"; the joined string is
        // hashed before use.
        String serial = tm.getDeviceId()
                + Settings.System.getString(context.getContentResolver(),
                Settings.System.ANDROID_ID) + readSerialNumber();
        return md5Hex(serial);
    }

}
