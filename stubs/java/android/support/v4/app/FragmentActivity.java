// Stand-in for android.support.v4.app.FragmentActivity (support library): an Activity that hosts support fragments.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final SparseArray<Fragment> mPendingResults = new SparseArray<Fragment>();
    private int mNextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragments.dispatch(FragmentManager.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatch(FragmentManager.VIEW_CREATED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatch(FragmentManager.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With no onStop dispatch here, fragments stay at VIEW_CREATED while the activity is
        // stopped; the support library stops them and also saves and restores fragment state,
        // which this stub never does.
        mFragments.dispatch(FragmentManager.VIEW_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatch(FragmentManager.INITIALIZING);
    }

    /** A fragment's request carries its index in the upper 16 bits, so the result finds it again. */
    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int index = mNextRequestIndex++ & 0x7fff;
        mPendingResults.put(index, fragment);
        startActivityForResult(intent, ((index + 1) << 16) + requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index != 0) {
            Fragment fragment = mPendingResults.get(index - 1);
            mPendingResults.remove(index - 1);
            if (fragment != null) {
                fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
