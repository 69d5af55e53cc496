/*
 * Thin wrappers over the system Vibrator service: one vibration for a given time, a wait/vibrate
 * pattern played once or repeated, and cancel, which stops either kind. Each call looks up the
 * service again, so no state is kept between calls.
 */
package cool.pang.running_router.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * 描述：震动工具类
 */

public class VibrateUtils {

    // 震动milliseconds毫秒
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    // 按数组震动，数组里面是等待和震动时间的组合：先等待指定的时间，然后震动，再等待，再震动.....
    // isRepeat 为 true 时从下标 0 开始重复震动，否则只震动一次。
    public static void vibratePattern(Context context, long[] pattern, boolean isRepeat) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(pattern, isRepeat ? 0 : -1);
    }

    //取消震动
    public static void cancelVibration(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.cancel();
    }

}
