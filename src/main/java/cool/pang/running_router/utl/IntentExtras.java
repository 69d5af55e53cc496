/*
 * Builds the authority at compile time from the application id.
 */
package cool.pang.running_router.utl;

import cool.pang.running_router.BuildConfig;

public class IntentExtras {
    // 清单里为拍照、裁剪图片声明的 FileProvider 的 authority
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";
}
