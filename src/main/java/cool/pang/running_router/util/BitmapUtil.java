/*
 * Renders views into ARGB_8888 bitmaps in two ways. One is a full-length capture kept in a static
 * field and recycled on the next capture or on release. The other is a capture at the view's
 * visible size that is handed to the caller.
 */
package cool.pang.running_router.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ScrollView;

/**
 * 截图工具：把视图画到位图上。
 */
public class BitmapUtil {

    // captureView(View) 生成的长图，保留到 release()
    private static Bitmap longBitmap;

    /**
     * 生成长图：滚动视图画出子视图的全部高度（不止可见部分），背景取滚动视图自己的背景。
     */
    public static Bitmap captureView(View view) {
        // Recycling the previous long bitmap first means a bitmap returned by an earlier call must
        // no longer be used.
        release();
        View content = view;
        if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0) {
            content = ((ScrollView) view).getChildAt(0);
        }
        int width = view.getWidth();
        // The height is the larger of the view and its first child: an 800 px ScrollView holding a
        // 2400 px list gives a 2400 px bitmap.
        int height = Math.max(view.getHeight(), content.getHeight());
        longBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(longBitmap);
        Drawable background = view.getBackground();
        if (content != view && background != null) {
            // The drawable's bounds are saved and restored, so stretching it over the whole bitmap
            // does not change how the view itself draws it.
            Rect bounds = background.copyBounds();
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
            background.setBounds(bounds);
        }
        // Drawing the child rather than the ScrollView ignores the scroll offset, so rows scrolled
        // off screen are drawn too.
        content.draw(canvas);
        return longBitmap;
    }

    /**
     * 按视图当前大小截图，先铺上该界面主题的背景色，透明处存成 JPG 后不会变黑；位图由调用者回收。
     */
    public static Bitmap captureView(Context context, View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        // White is used when the theme defines no colorBackground.
        canvas.drawColor(a.getColor(0, 0xFFFFFFFF));
        a.recycle();
        view.draw(canvas);
        return bitmap;
    }

    public static void release() {
        if (longBitmap != null) {
            longBitmap.recycle();
            longBitmap = null;
        }
    }
}
