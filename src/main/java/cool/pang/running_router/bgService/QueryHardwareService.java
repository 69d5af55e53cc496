/*
 * Sends the router details kept in AppState (description, SSID, BSSID and signal dBm) to
 * ScoreSubmitter each time the service is started. The submission runs on a new thread, so
 * onStartCommand returns at once. The HardwareQueryFinish broadcast is sent from that thread after
 * submitScore returns.
 */
package cool.pang.running_router.bgService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cool.pang.running_router.cloud.RequestParameter;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.network.ScoreSubmitter;

/**
 * 用来执行硬件检测的服务
 */
public class QueryHardwareService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final RequestParameter parameter = new RequestParameter();
        parameter.setId(0);
        parameter.setModel(AppState.routerDescription);
        parameter.setSsid(AppState.wifiSsid);
        parameter.setMac(AppState.wifiBssid);
        parameter.setDbm(AppState.signalDbm);
        parameter.setUseDefaultPwd(1);
        // Each start command starts its own thread, so repeated starts submit repeatedly.
        new Thread(){
            @Override
            public void run() {
                ScoreSubmitter scoreSubmitter = new ScoreSubmitter(QueryHardwareService.this
                        .getBaseContext());
                scoreSubmitter.loadParameter(parameter);
                scoreSubmitter.submitScore();
                Intent intent = new Intent();
                intent.setAction("HardwareQueryFinish");
                sendBroadcast(intent);
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }
}
