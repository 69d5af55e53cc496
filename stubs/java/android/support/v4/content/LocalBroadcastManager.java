// Stand-in for android.support.v4.content.LocalBroadcastManager (support library): broadcasts that stay inside the app's process.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler;
    private final LinkedHashMap<BroadcastReceiver, ArrayList<IntentFilter>> mReceivers =
            new LinkedHashMap<BroadcastReceiver, ArrayList<IntentFilter>>();

    /** One manager per application. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            // A different application context replaces the instance here, dropping all its
            // receivers; the support library creates the instance once and keeps it.
            if (sInstance == null || sInstance.mAppContext != app) {
                sInstance = new LocalBroadcastManager(app);
            }
            return sInstance;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            ArrayList<IntentFilter> filters = mReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>();
                mReceivers.put(receiver, filters);
            }
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            mReceivers.remove(receiver);
        }
    }

    /** Finds the receivers whose filters match now and calls them on the main thread, unless they unregister first. */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        synchronized (mReceivers) {
            for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : mReceivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), "LocalBroadcastManager") >= 0) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    boolean registered;
                    synchronized (mReceivers) {
                        registered = mReceivers.containsKey(receiver);
                    }
                    if (registered) {
                        receiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
