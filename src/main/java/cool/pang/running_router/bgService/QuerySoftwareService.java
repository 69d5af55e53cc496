/*
 * Submits the hardware score kept in AppState through ScoreSubmitter on a new thread each time the
 * service is started. Unlike QueryHardwareService, it sends no broadcast after submitScore
 * returns, so this service gives no completion signal.
 */
package cool.pang.running_router.bgService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cool.pang.running_router.cloud.RequestParameter;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.network.ScoreSubmitter;

/**
 * 执行软件检测的服务
 */

public class QuerySoftwareService extends Service {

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

        // Sends only the id, the model (set from AppState.routerDescription) and hardwareScore as total_score.
        final RequestParameter parameter = new RequestParameter();
        parameter.setId(0);
        parameter.setModel(AppState.routerDescription);
        parameter.setTotalScore(AppState.hardwareScore);
        // onStartCommand returns right away while the submission finishes later on this thread;
        // one thread is started per start command.
        new Thread(){
            @Override
            public void run() {
                ScoreSubmitter scoreSubmitter = new ScoreSubmitter(QuerySoftwareService.this
                        .getBaseContext());
                scoreSubmitter.loadParameter(parameter);
                scoreSubmitter.submitScore();
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }
}
