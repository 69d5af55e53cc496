// Stand-in for okgo's request builder: collects the parameters and runs the call through okhttp3.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.exception.HttpException;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public abstract class Request<T, R extends Request> {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "okgo");
        thread.setDaemon(true);
        return thread;
    });

    protected final String url;
    /** Values are String or File, in the order given. */
    protected final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    private int retryCount;

    protected Request(String url) {
        this.url = url;
    }

    protected abstract okhttp3.Request build();

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    public R params(String key, File file) {
        params.put(key, file);
        return (R) this;
    }

    /** How many more times the call is made when it fails on the network. */
    @SuppressWarnings("unchecked")
    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> callback.onStart(this));
        WORKER.execute(() -> {
            Response<T> response;
            try {
                response = new Response<>(call(callback), null);
            } catch (Throwable e) {
                response = new Response<>(null, e);
            }
            final Response<T> result = response;
            // Only onSuccess or onError is called here, whereas okgo also calls the callback's
            // onFinish after either one; this stub never does.
            main.post(() -> {
                if (result.getException() == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            });
        });
    }

    private T call(AbsCallback<T> callback) throws Throwable {
        for (int tries = 0; ; tries++) {
            try (okhttp3.Response raw = CLIENT.newCall(build()).execute()) {
                if (!raw.isSuccessful()) {
                    throw new HttpException("HTTP " + raw.code() + " " + raw.message());
                }
                return callback.convertResponse(raw);
            } catch (IOException e) {
                if (tries >= retryCount) {
                    throw e;
                }
            }
        }
    }
}
