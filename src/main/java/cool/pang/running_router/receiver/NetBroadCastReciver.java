/*
 * Turns system connectivity broadcasts into a local broadcast under WIFI_CONNECT_ACTION with a
 * boolean "wifi_connect" extra, and starts SsdpService when Wi-Fi connects. The connectNotified
 * flag on this receiver instance holds back repeated connect notices until a disconnect has been
 * seen.
 */
package cool.pang.running_router.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import cool.pang.running_router.bgService.SsdpService;

public class NetBroadCastReciver extends BroadcastReceiver {

    // 通过本地广播通知wifi状态变化
    public static final String WIFI_CONNECT_ACTION = "intnet_wifi_connect";
    /**
     * True means a connect notice is still due: it starts true, is cleared when one is sent, and
     * is set again on any disconnected event.
     */
    private boolean connectNotified = true;

    // 重写 onReceive 方法，接受网络变化广播
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null Wi-Fi NetworkInfo counts as disconnected instead of throwing.
        boolean connected = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
        // 如果连接状态为连接，且尚未通知
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && connected && connectNotified) {
            // 指示网络已打开
            connectNotified = false;
            // 发送本地广播，告知wifi已连接
            Intent wifiConnect = new Intent(WIFI_CONNECT_ACTION);
            wifiConnect.putExtra("wifi_connect", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(wifiConnect);
            // Started only alongside the true notice, so later events while Wi-Fi stays up do not
            // start it again.
            context.startService(new Intent(context, SsdpService.class));
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !connected){
            Intent wifiConnect = new Intent(WIFI_CONNECT_ACTION);
            wifiConnect.putExtra("wifi_connect", false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(wifiConnect);
            connectNotified = true;
        }
    }
}
