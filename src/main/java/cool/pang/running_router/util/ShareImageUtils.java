/*
 * Renders a speed-test share card and offers helpers to save and join bitmaps. createShareImage
 * stretches a drawable background onto a 375×435 dp canvas. It then draws a label from
 * getShareText (the identified model in AppState, else the Wi-Fi SSID), the score in large bold
 * white, a unit character beside it, and the result text, with a fallback message when that is
 * empty. measureTextWidth supplies the widths used for centring. concatVertical stacks one bitmap
 * under another after scaling it to the same width, and saveBitmap writes a bitmap as a JPEG to
 * external storage.
 */
package cool.pang.running_router.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import cool.dong.router.R;
import cool.pang.running_router.network.WifiNetworkInfo;
import cool.pang.running_router.type.AppState;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 描述：测速结果图片
 */

public class ShareImageUtils {

    public static final String TAG = ShareImageUtils.class.getSimpleName();

    /**
     * Writes the bitmap as a JPEG at quality 30 to the root of external storage, under a name
     * stamped with the current millis. Returns the path on success and "" when the file cannot be
     * opened or written; the stream is closed either way.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        String filePath;
        long timeStamp = System.currentTimeMillis();
        // The millisecond stamp gives each save a new name; two saves in the same millisecond
        // would target the same file.
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dongluyou_" + timeStamp + ".jpg";
        // The try-with-resources closes fos on every path, including when writing throws.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            if (null != fos) {
                // JPEG bytes under a ".jpg" name; the callers share it as image/jpg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fos);
                fos.flush();
                fos.close();
                return filePath;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Failure is reported as an empty string rather than null, so callers test with isEmpty.
        return "";
    }


    /**
     * 测速分享图片
     *
     * @param score 分数
     * @param text  测速结果
     */
    public static Bitmap createShareImage(Context context, String score, String text) {
        // 默认背景和竖线颜色
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);  //抗锯齿

        // The layout is given in dp and converted to px, so it keeps its proportions at any
        // density; at density 2 the card is 750×870 px.
        int defaultWidth = DensityUtil.dpToPx(context, 375);
        int defaultHeight = DensityUtil.dpToPx(context, 435);

        //加载背景图片
        Bitmap bitmapBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_share_bg).copy(Bitmap.Config.ARGB_8888, true);
        //Bitmap.Config.ARGB_8888:表示位图颜色品质及所占的位数。ALPHA_8表示8位Alpha位图，ARGB_4444表示16位ARGB位图，ARGB_8888表示32位ARGB位图
        Bitmap result = Bitmap.createBitmap(defaultWidth, defaultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        //图片绘制位置
        int left = 0;
        int top = 0;
        int right;
        int bottom;
        Rect mSrcRect, mDestRect;

        //绘制背景图片
        right = bitmapBg.getWidth();
        bottom = bitmapBg.getHeight();
        mSrcRect = new Rect(left, top, right, bottom); //计算绘制背景位置
        mDestRect = new Rect(0, 0, defaultWidth, defaultHeight);
        // The source rect covers the whole background and the destination covers the whole card,
        // so the image is stretched to fit even when its aspect ratio differs.
        canvas.drawBitmap(bitmapBg, mSrcRect, mDestRect, mPaint);
        // The mutable copy is only needed for this one draw into result, so it is freed straight
        // away.
        bitmapBg.recycle();

        int bottomY;
        int leftX;

        //绘制测试节点名称
        textPaint.setTextSize(DensityUtil.dpToPx(context, 13));
        textPaint.setColor(Color.parseColor("#738CBF"));
        bottomY = DensityUtil.dpToPx(context, 235);
        String shareText = getShareText(context);
        int txtWidth = measureTextWidth(textPaint, shareText);
        int txtWidthDp = DensityUtil.pxToDp(context, txtWidth);
        // A label wider than 200 dp is cut to its first 21 characters and re-measured, so the
        // centring uses the shorter width. A label of 21 characters or fewer is kept even when it
        // is wider. The logged width is the one measured before cutting.
        if (txtWidthDp > 200 && shareText.length() > 21) {
            shareText = shareText.substring(0, 21);
            txtWidth = measureTextWidth(textPaint, shareText);
        }
        Log.d(TAG, "TxtWidthDp = " + txtWidthDp);
        // Centring: left = (card width − text width) / 2. For example, a 750 px card and 300 px of
        // text give x = 225.
        leftX = (defaultWidth - txtWidth) / 2;
        canvas.drawText(shareText, leftX, bottomY, textPaint);

        //绘制分数
        textPaint.setTextSize(DensityUtil.dpToPx(context, 55));
        textPaint.setFakeBoldText(true); //设置是否为粗体文字
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        //距离顶部296
        bottomY = DensityUtil.dpToPx(context, 296);
        txtWidth = measureTextWidth(textPaint, score);
        int txtLeftX = (defaultWidth - txtWidth) / 2;
        canvas.drawText(score, txtLeftX, bottomY, textPaint);

        //绘制分单位
        textPaint.setTextSize(DensityUtil.dpToPx(context, 12));
        textPaint.setFakeBoldText(true); //设置是否为粗体文字
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        //距离顶部292
        bottomY = DensityUtil.dpToPx(context, 292);
        // Card width minus the score's left edge equals the score's right edge, and the unit is
        // placed 3 dp past it. Example: 750 px card, 200 px score → txtLeftX 275, right edge 475;
        // at density 2 the unit starts at 481. Its baseline at 292 dp sits 4 dp above the score's
        // baseline.
        int unitRightX = defaultWidth - txtLeftX + DensityUtil.dpToPx(context, 3);
        canvas.drawText("分", unitRightX, bottomY, textPaint);


        //绘制测试结果
        if (TextUtils.isEmpty(text)) {
            // An empty result still produces a card, showing a network-unavailable message.
            text = "网络不可用，无法显示评测结果";
        }
        textPaint.setTextSize(DensityUtil.dpToPx(context, 16));
        textPaint.setFakeBoldText(false); //设置是否为粗体文字
        textPaint.setColor(Color.parseColor("#7D9DD8"));
        //距离顶部377
        bottomY = DensityUtil.dpToPx(context, 377);
        txtWidth = measureTextWidth(textPaint, text);
        leftX = (defaultWidth - txtWidth) / 2;
        canvas.drawText(text, leftX, bottomY, textPaint);

        return result;
    }

    @SuppressWarnings("WeakerAccess")
    private static int measureTextWidth(Paint paint, String str) {
        // A null or empty string measures 0, so its x becomes the card's centre. Each glyph width
        // is rounded up before summing, so glyphs of 10.2 and 7.5 px total 11 + 8 = 19 px,
        // slightly more than the exact width.
        int width = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                width += (int) Math.ceil(widths[j]);
            }
        }
        return width;
    }


    /**
     * 获取分享的Ssid, MAC
     */
    public static String getShareText(Context context) {
        // A non-empty AppState.identifiedModel takes priority. Otherwise the current Wi-Fi SSID is
        // read through WifiNetworkInfo.
        String mac = AppState.identifiedModel;
        if (TextUtils.isEmpty(mac)) {
            WifiNetworkInfo info = new WifiNetworkInfo(context);
            return info.getSsid();
        } else {
            return mac;
        }
    }


    /**
     * 竖向拼接图片
     */
    public static Bitmap concatVertical(Bitmap bitmap1, Bitmap bitmap2) {
        // The new height keeps bitmap2's aspect ratio at bitmap1's width, using truncating integer
        // math. Example: 300×200 joined under a 600-wide bitmap1 gives 200·600/300 = 400.
        int height = bitmap2.getHeight() * bitmap1.getWidth() / bitmap2.getWidth();
        Bitmap original = bitmap2;
        bitmap2 = scaleBitmap(bitmap2, bitmap1.getWidth(), height);
        int resultHeight = bitmap1.getHeight() + bitmap2.getHeight();
        // The result is as wide as bitmap1 and as tall as both parts together, with bitmap2
        // starting at bitmap1's bottom edge.
        Bitmap result = Bitmap.createBitmap(bitmap1.getWidth(), resultHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        canvas.drawBitmap(bitmap2, 0, bitmap1.getHeight(), null);
        // Recycles the scaled copy only; the caller still owns bitmap1 and the bitmap2 it passed
        // in, which scaling returns as it is when it already has the right size and is immutable.
        if (bitmap2 != original) {
            bitmap2.recycle();
        }
        return result;
    }

    /**
     * Per-axis factors are new size / old size, applied through a Matrix, so aspect ratio is not
     * preserved unless the caller keeps it. Filtering is off (false), so scaled pixels are not
     * smoothed. A null bitmap gives null.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        return newbm;
    }


}
