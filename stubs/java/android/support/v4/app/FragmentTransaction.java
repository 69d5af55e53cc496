// Stand-in for android.support.v4.app.FragmentTransaction (support library): a batch of fragment changes run on the main thread.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 1, ATTACH = 2, DETACH = 3;

    private final FragmentManager mManager;
    private final ArrayList<Object[]> mOps = new ArrayList<Object[]>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mOps.add(new Object[] {ADD, fragment, containerViewId, tag});
        return this;
    }

    FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Object[] {ATTACH, fragment});
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Object[] {DETACH, fragment});
        return this;
    }

    /** Runs the changes when the main looper next gets to them, as the support library does. */
    public int commitAllowingStateLoss() {
        mManager.mHandler.post(new Runnable() {
            @Override
            public void run() {
                commitNow();
            }
        });
        // Always 0 here; the support library returns a negative number when the transaction was
        // not added to the back stack.
        return 0;
    }

    void commitNow() {
        for (Object[] op : mOps) {
            Fragment f = (Fragment) op[1];
            int type = (Integer) op[0];
            if (type == ADD) {
                mManager.add(f, (Integer) op[2], (String) op[3]);
            } else if (type == ATTACH) {
                mManager.attach(f);
            } else {
                mManager.detach(f);
            }
        }
        mOps.clear();
    }
}
