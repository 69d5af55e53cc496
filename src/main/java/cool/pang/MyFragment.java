package cool.pang;

import android.support.v4.app.Fragment;

/**
 * Common base of the Wi-Fi pages (WifiFragment and the WifiInfoFragment it hosts).
 */
public class MyFragment extends Fragment {
}
