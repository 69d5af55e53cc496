// Stand-in for the StatusBarTint library: sets the window's status-bar colour.
package com.statusbar.library;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarTint {

    /**
     * fakeStatusBarColor tints the view laid under a translucent status bar on phones before
     * Android 5; from Android 5 on the window draws the bar itself, so only color is used.
     */
    public static void setColor(Activity activity, int color, int fakeStatusBarColor) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
