/*
 * Scales values by the display density taken from the context's resources. dpToPx gives the same
 * result as dip2px.
 */
package cool.pang.running_router.util;

import android.content.Context;

/**
 * dp 与 px 之间的换算，四舍五入到整数像素。
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds the result: 15 dp at density 2.75 gives 41.25 + 0.5,
        // which becomes 41.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
