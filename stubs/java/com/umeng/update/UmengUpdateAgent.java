// Stand-in for the Umeng app-update agent: it finds no update, so it shows no dialog.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void setUpdateUIStyle(int style) {
    }

    public static void setRichNotification(boolean rich) {
    }

    public static void update(Context context) {
    }

    /** No update dialog is shown, so the listener is never called. */
    public static void setDialogListener(UmengDialogButtonListener listener) {
    }
}
