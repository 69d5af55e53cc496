// Stand-in for android.support.v7.app.AppCompatActivity (appcompat-v7): the app uses nothing beyond the FragmentActivity it extends.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Needs no AppCompat theme, unlike the real class, which throws without one.
 */
public class AppCompatActivity extends FragmentActivity {
}
