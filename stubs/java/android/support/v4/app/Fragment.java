// Stand-in for android.support.v4.app.Fragment (support library): a piece of UI hosted by a FragmentActivity or a parent fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    int mState = FragmentManager.INITIALIZING;
    boolean mAdded;
    boolean mDetached;
    int mContainerId;
    String mTag;
    View mView;
    private Bundle mArguments;
    private boolean mUserVisibleHint = true;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    final boolean isAdded() {
        return mActivity != null && mAdded;
    }

    public final boolean isResumed() {
        return mState == FragmentManager.RESUMED;
    }

    public final boolean isVisible() {
        return isAdded() && mView != null && mView.getWindowToken() != null
                && mView.getVisibility() == View.VISIBLE;
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        mUserVisibleHint = isVisibleToUser;
    }

    public boolean getUserVisibleHint() {
        return mUserVisibleHint;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mActivity, this);
            mChildFragmentManager.mState = mState;
        }
        return mChildFragmentManager;
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host().startActivityFromFragment(this, intent, requestCode);
    }

    private FragmentActivity host() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mActivity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    // Lifecycle steps driven by the FragmentManager; a child manager follows its fragment.

    void performCreate(FragmentManager fm) {
        mActivity = fm.mActivity;
        // onAttach is followed at once by onCreate, which here always gets null; the support
        // library passes the saved state when a fragment is re-created.
        onAttach(mActivity);
        mState = FragmentManager.CREATED;
        onCreate(null);
        dispatchChild(FragmentManager.CREATED);
    }

    void performCreateView(ViewGroup container) {
        // Nothing runs between onCreateView and onResume in this stub, whereas the support library
        // also calls onViewCreated, onActivityCreated and onStart.
        mView = onCreateView(mActivity.getLayoutInflater(), container, null);
        if (mView != null && container != null) {
            container.addView(mView);
        }
        mState = FragmentManager.VIEW_CREATED;
        dispatchChild(FragmentManager.VIEW_CREATED);
    }

    void performResume() {
        mState = FragmentManager.RESUMED;
        onResume();
        dispatchChild(FragmentManager.RESUMED);
    }

    void performPause() {
        dispatchChild(FragmentManager.VIEW_CREATED);
        mState = FragmentManager.VIEW_CREATED;
        onPause();
    }

    void performDestroyView() {
        dispatchChild(FragmentManager.CREATED);
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        // No onDestroyView, onStop or onDetach is ever called in this stub; the support library
        // calls all three on the way down.
        mView = null;
        mState = FragmentManager.CREATED;
    }

    void performDestroy() {
        dispatchChild(FragmentManager.INITIALIZING);
        mState = FragmentManager.INITIALIZING;
        onDestroy();
        mActivity = null;
    }

    private void dispatchChild(int state) {
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatch(state);
        }
    }
}
