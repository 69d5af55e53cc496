/*
 * Shows a progress bar's indeterminate bitmap as a pie. The bitmap is drawn into an offscreen
 * layer, and the wedge not yet reached is erased with a DST_OUT arc. setProgress turns progress
 * into a sweep angle measured clockwise from startAngle, which defaults to -90, the top. The
 * indeterminate drawable must be a BitmapDrawable with its bounds set before the first draw.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressCircle extends ProgressBar {
    private float startAngle = -90.0F;
    private float sweepAngle = 0.0F;
    private final Paint paint = new Paint();
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private RectF drawableRect = null;
    private RectF expandedRect = null;
    /**
     * Holds progress clamped to 0..max, and getProgress returns it in place of the superclass
     * value.
     */
    private int circleProgress;
    public ProgressCircle(Context context) {
        this(context, null);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        this.setCircleProgress(progress);
        // This uses the unclamped progress: with max 100 and progress 25, the sweep is 90. The
        // erased arc then starts at 0 degrees and covers 270, leaving the quarter from the top to
        // the right.
        this.sweepAngle = (float) progress / this.getMax() * 360.0F;
        this.invalidate();
    }

    private RectF getDrawableRect(Drawable drawable) {
        if (this.drawableRect == null) {
            // Taken from the drawable's bounds on the first draw and reused on every draw after
            // that.
            this.drawableRect = new RectF(drawable.getBounds());
        }

        return this.drawableRect;
    }

    private RectF getExpandedRect(RectF rect) {
        if (this.expandedRect == null) {
            this.expandedRect = new RectF();
            // For bounds 0,0,100,100 this gives -100,-100,200,200: the same center at three times
            // the size, so the erasing wedge reaches past every corner of the bitmap.
            this.expandedRect.left = rect.left - rect.right;
            this.expandedRect.top = rect.top - rect.bottom;
            this.expandedRect.right = rect.right * 2.0F;
            this.expandedRect.bottom = rect.bottom * 2.0F;
        }

        return this.expandedRect;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Drawable drawable = this.getIndeterminateDrawable();
        if (drawable != null) {
            RectF drawableRect = this.getDrawableRect(drawable);
            this.paint.setXfermode(null);
            // The erase acts only on this layer, so the cut-out leaves what lies behind the view
            // untouched. restore then composites the layer and undoes the translate.
            canvas.saveLayer((RectF) null, (Paint) null, Canvas.ALL_SAVE_FLAG);
            canvas.translate((float) this.getPaddingLeft(), (float) this.getPaddingTop());
            canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), null, drawableRect, this.paint);
            this.paint.setXfermode(this.xfermode);
            RectF expandedRect = this.getExpandedRect(drawableRect);
            canvas.drawArc(expandedRect, this.sweepAngle + this.startAngle, 360.0F - this.sweepAngle, true, this.paint);
            canvas.restore();
        }
    }

    public void setCircleProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }

        if (progress > this.getMax()) {
            progress = this.getMax();
        }

        if (progress != this.circleProgress) {
            this.circleProgress = progress;
        }

    }

    @Override
    public int getProgress() {
        return this.circleProgress;
    }
}
