// Stand-in for android.support.v4.app.FragmentManager (support library): keeps an activity's or a fragment's fragments in step with it.
package android.support.v4.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    /**
     * The support library has more states between CREATED and RESUMED, started among them; here a
     * fragment goes straight from VIEW_CREATED to RESUMED.
     */
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int RESUMED = 3;

    final FragmentActivity mActivity;
    private final Fragment mParent;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Fragment> mActive = new ArrayList<Fragment>();
    int mState = INITIALIZING;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    Fragment findFragmentByTag(String tag) {
        for (Fragment f : mActive) {
            if (tag != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    void add(Fragment f, int containerId, String tag) {
        f.mFragmentManager = this;
        f.mContainerId = containerId;
        f.mTag = tag;
        f.mAdded = true;
        f.mDetached = false;
        // A fragment that is already added is accepted again silently here; the support library
        // throws IllegalStateException for it.
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        moveToState(f);
    }

    void attach(Fragment f) {
        if (f.mDetached) {
            f.mDetached = false;
            f.mAdded = true;
            moveToState(f);
        }
    }

    void detach(Fragment f) {
        if (!f.mDetached) {
            f.mDetached = true;
            f.mAdded = false;
            moveToState(f);
        }
    }

    void dispatch(int state) {
        mState = state;
        for (Fragment f : new ArrayList<Fragment>(mActive)) {
            moveToState(f);
        }
    }

    private void moveToState(Fragment f) {
        int target = f.mDetached ? Math.min(mState, CREATED) : mState;
        while (f.mState < target) {
            if (f.mState == INITIALIZING) {
                f.performCreate(this);
            } else if (f.mState == CREATED) {
                f.performCreateView(findContainer(f));
            } else {
                f.performResume();
            }
        }
        while (f.mState > target) {
            if (f.mState == RESUMED) {
                f.performPause();
            } else if (f.mState == VIEW_CREATED) {
                f.performDestroyView();
            } else {
                f.performDestroy();
            }
        }
    }

    private ViewGroup findContainer(Fragment f) {
        if (f.mContainerId == 0) {
            return null;
        }
        View root = mParent != null ? mParent.mView : mActivity.getWindow().getDecorView();
        View container = root != null ? root.findViewById(f.mContainerId) : null;
        if (!(container instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x"
                    + Integer.toHexString(f.mContainerId) + " for fragment " + f);
        }
        return (ViewGroup) container;
    }
}
