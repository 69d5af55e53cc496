/*
 * Holds the fields of one score query as a mutable bean: an id, model, SSID, MAC and signal
 * strength as text, plus two integer fields.
 */
package cool.pang.running_router.cloud;

/**
 * 一次评分查询的参数。两个整数默认 -1，表示不发送。
 */
public class RequestParameter {
    /**
     * id starts at 0, not -1, because only the two int fields below use the -1 marker.
     */
    private int id;
    private String model;
    private String ssid;
    private String mac;
    /**
     * The signal level is kept as a String, so the caller formats it before setting it.
     */
    private String dbm;
    /**
     * Any value other than -1 counts as set, including 0.
     */
    private int useDefaultPwd = -1;
    private int totalScore = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDbm() {
        return dbm;
    }

    public void setDbm(String dbm) {
        this.dbm = dbm;
    }

    public int getUseDefaultPwd() {
        return useDefaultPwd;
    }

    public void setUseDefaultPwd(int useDefaultPwd) {
        this.useDefaultPwd = useDefaultPwd;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(int totalScore) {
        this.totalScore = totalScore;
    }
}
