/*
 * Formats an elapsed time with Locale.US, so the digits stay ASCII in any device language.
 */
package cool.pang.running_router.util;

import java.util.Locale;

public class TimeFormatter {

    // 把经过的毫秒数格式化为 时:分:秒，例如 3723000 得到 "01:02:03"
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
