package cool.pang.running_router.net;

public class ApiConfig {
    /**
     * IP_BASE_URL is never used by getBaseUrl; every endpoint is built from BASE_URL.
     */
    public static final String IP_BASE_URL = "http://203.0.113.7/";
    public static final String BASE_URL = "http://api.app.example/";
    public static final boolean DEBUG = false;

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static String getTestResultUrl() {
        // Each endpoint path is added to the base URL, which already ends in a slash.
        return getBaseUrl() + "lxp/lxp/getTestresult";
    }

    public static String getMarkListsUrl() {
        return getBaseUrl() + "lxp/lxp/getMarkLists";
    }

    public static String getCostListsUrl() {
        return getBaseUrl() + "lxp/lxp/getCostLists";
    }
}
