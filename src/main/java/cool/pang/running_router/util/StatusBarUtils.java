/*
 * Controls the status bar: it collapses the notification shade by reflection, tints the bar
 * through StatusBarTint, and switches status-bar icons to dark. getDarkModeType tries three ways
 * in order: a hidden window extra flag, a hidden LayoutParams flag field, then the platform
 * light-status-bar flag on API 23+. It returns 1, 2 or 3 for the first way that works, or 0 if
 * none does. That code can be passed to setDarkMode or clearDarkMode to apply or undo the same way
 * without probing again.
 */
package cool.pang.running_router.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.statusbar.library.StatusBarTint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * 清空通知栏
     */
    @SuppressLint("PrivateApi")
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            // The method is named collapse up to API 16 and collapsePanels after. Any failure,
            // such as a missing service or method, is printed and ignored.
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setStatusBarColor(Activity activity, int color, int fakeStatusBarColor, boolean darkMode) {
        if (darkMode) {
            // When dark icons could be applied, fakeStatusBarColor is replaced with 0 before it
            // reaches StatusBarTint.
            if (getDarkModeType(activity) > 0) {
                fakeStatusBarColor = 0;
            }
        }
        StatusBarTint.setColor(activity, color, fakeStatusBarColor);
    }


    /**
     * Probing also applies the change: each setter that returns true has already changed the
     * window, so calling this darkens the icons as a side effect. Below KitKat it returns 0 and
     * changes nothing.
     */
    @SuppressLint("NewApi")
    public static int getDarkModeType(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }
        if (setMiuiDarkMode(activity, true)) {
            return 1;
        }
        if (setMeizuDarkIcon(activity.getWindow(), true)) {
            return 2;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces the whole flag set rather than adding to it, so any
            // visibility flags set earlier are dropped.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            return 3;
        }
        return 0;
    }


    public static void setDarkMode(Activity activity, int darkModeType) {
        if (darkModeType == 1) {
            setMiuiDarkMode(activity, true);
        } else if (darkModeType == 2) {
            setMeizuDarkIcon(activity.getWindow(), true);
        } else if (darkModeType == 3) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    @SuppressWarnings("unused")
    public static void clearDarkMode(Activity activity, int darkModeType) {
        if (darkModeType == 1) {
            setMiuiDarkMode(activity, false);
        } else if (darkModeType == 2) {
            setMeizuDarkIcon(activity.getWindow(), false);
        } else if (darkModeType == 3) {
            // Passing 0 clears every system UI visibility flag, not only the light-status-bar one.
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Reads the bit from a static field and the current flags from an instance field of the
     * window's LayoutParams, then sets or clears that bit. Returns false for a null window, or
     * when either field is missing or cannot be accessed.
     */
    public static boolean setMeizuDarkIcon(Window window, boolean dark) {
        if (window == null) {
            return false;
        }
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // A null target is passed because the bit field is static.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // Writing the params back is what makes the window apply the changed flags.
            window.setAttributes(lp);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Returns false for a null window, or when the hidden class, its field or setExtraFlags cannot
     * be found or called; in those cases the second step is skipped.
     */
    @SuppressLint("PrivateApi")
    public static boolean setMiuiDarkMode(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<?> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the argument passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);

                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkmode) {
                    // setExtraFlags takes a value and a mask. Passing the flag as both sets that
                    // bit, while passing 0 with the flag as mask clears only that bit.
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);//设置黑色字体
                } else {
                    setExtraFlags.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
            } catch (Exception e) {
                return false;
            }

            try {
                // On API 23+ the platform flag is also set or cleared. A failure here is ignored,
                // and true is still returned because the first step worked.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (darkmode) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);//状态栏亮色且黑色字体
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
            } catch (Exception e) {
            }
            return true;
        } else {
            return false;
        }
    }


}
