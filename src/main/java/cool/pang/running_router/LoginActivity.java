/*
 * Collects a user name and password, tries them against the router at the network gateway on a
 * background thread, and reports the outcome to the calling activity. onClick either closes with a
 * false "get" extra or disables the button, shows the spinner and calls login. The worker thread
 * in login detects the router, logs in only when no key parts are known yet, and posts a success
 * or failure code. A handler receives that code, restores the button and spinner, and then either
 * finishes with a true "get" extra or shows a toast.
 */
package cool.pang.running_router;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ndk.identifymodel.ModelIdentifier;
import com.ndk.identifymodel.RouterInfo;
import com.umeng.analytics.MobclickAgent;

import cool.dong.router.R;
import cool.pang.running_router.type.AppState;
import cool.pang.running_router.util.Logger;
import cool.pang.running_router.network.WifiNetworkInfo;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Message codes sent from the worker thread to the handler in login.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_FAILURE = -1;
    private EditText usernameText;
    private EditText passwordText;
    private Button loginButton;
    private ImageView backButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        usernameText = findViewById(R.id.username_text);
        passwordText = findViewById(R.id.password_text);

        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        progressBar = findViewById(R.id.login_progress);

        // A missing extra counts as true, so the user name field stays editable.
        boolean hasUsername = getIntent().getBooleanExtra("has_username", true);
        // 只有密码时使用默认用户名,不可编辑
        if (!hasUsername) {
            usernameText.setHint("默认用户名");
            usernameText.setEnabled(false);
            passwordText.setFocusable(true);
            passwordText.setFocusableInTouchMode(true);
            passwordText.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start/end and resume/pause calls are paired across onResume and onPause for
        // analytics sessions.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // Back also returns RESULT_OK; the caller tells it apart by the "get" extra, set
                // to false on the same intent object.
                Intent intent = new Intent(this, StartTestFragment.class);
                setResult(RESULT_OK, intent);
                intent.putExtra("get", false);
                finish();
                break;
            case R.id.login_btn:
                // Stays unclickable until the handler receives a result message.
                loginButton.setClickable(false);
                String username = usernameText.getEditableText().toString();
                String password = passwordText.getEditableText().toString();
                progressBar.setVisibility(View.VISIBLE);
                login(username, password);
                break;
            default:
                break;
        }
    }

    /**
     * 开线程登录获取信息
     */
    public void login(final String username, final String password) {
        // Created on the UI thread that runs onClick, so result messages are handled there; every
        // message first hides the spinner and re-enables the button.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressBar.setVisibility(View.INVISIBLE);
                loginButton.setClickable(true);
                switch (msg.what) {
                    case RESULT_SUCCESS:
                        Intent intent = new Intent(LoginActivity.this, StartTestFragment.class);
                        intent.putExtra("get", true);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case RESULT_FAILURE:
                        Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            };
        };

        new Thread() {
            public void run() {
                RouterInfo routerInfo = new RouterInfo();
                // The port comes from the router.port system property, 80 if unset. Login is tried
                // only when detection succeeds, the model is supported and both key parts are
                // still empty.
                WifiNetworkInfo networkInfo = new WifiNetworkInfo(LoginActivity.this);
                // 识别路由器成功且尚无认证信息时才登录
                if(ModelIdentifier.detect(networkInfo.getGateway(), Integer.getInteger("router.port", 80), routerInfo) && routerInfo.isSupported() && "".equals(routerInfo.getKeyPrefix()) && "".equals(routerInfo.getKeySuffix())){
                    // 使用用户名和密码登录
                    ModelIdentifier.login(networkInfo.getGateway(), Integer.getInteger("router.port", 80), username, password, routerInfo);
                    //如果获得的信息不为空则保存全局变量ssid
                    if("".equals(routerInfo.getKeyPrefix()) && "".equals(routerInfo.getKeySuffix())){
                        // Key parts still empty after login mean the credentials were rejected.
                        handler.obtainMessage(RESULT_FAILURE).sendToTarget();
                        return;
                    }else {
                        //保存全局变量
                        AppState.routerDescription = routerInfo.getKeyPrefix() + routerInfo.getKeySuffix();
                        // routerDescription is set just before this post, so it is in place when
                        // the handler finishes the activity.
                        handler.obtainMessage(RESULT_SUCCESS).sendToTarget();
                        Logger.verbose("----------", routerInfo.getKeyPrefix());
                        return;
                    }
                } else {
                    // Failed detection, an unsupported model or already present key parts all
                    // produce the same wrong-credentials toast.
                    handler.obtainMessage(RESULT_FAILURE).sendToTarget();
                }
            }
        }.start();
    }
}
