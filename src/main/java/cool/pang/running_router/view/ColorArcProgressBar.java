package cool.pang.running_router.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge of 270 degrees, open at the bottom. The part reached by the current value (0 to 100)
 * is drawn in a colour gradient over a faint full-length track.
 */
public class ColorArcProgressBar extends View {
    private static final float START_ANGLE = 135.0F;
    private static final float SWEEP_ANGLE = 270.0F;
    private static final float MAX_VALUES = 100.0F;
    private final int[] colors = {0xFF4DD0E1, 0xFF488EFD, 0xFF7C4DFF, 0xFF4DD0E1};
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;
    private float currentValues = 0.0F;

    public ColorArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 8 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0x33FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Values outside 0 to 100 are held at the nearest end.
     */
    public void setCurrentValues(float currentValues) {
        this.currentValues = Math.max(0.0F, Math.min(MAX_VALUES, currentValues));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        // The arc is a circle fitted into the smaller side, inset by half the stroke so the
        // stroke stays inside the view.
        float radius = (Math.min(width, height) - strokeWidth) / 2.0F;
        float centerX = getPaddingLeft() + width / 2.0F;
        float centerY = getPaddingTop() + height / 2.0F;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // The gradient turns with the arc, so its first colour sits at the arc's start and the
        // third at its end (270 of 360 degrees).
        SweepGradient gradient = new SweepGradient(centerX, centerY, colors,
                new float[]{0.0F, 0.375F, 0.75F, 1.0F});
        Matrix matrix = new Matrix();
        matrix.setRotate(START_ANGLE, centerX, centerY);
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * currentValues / MAX_VALUES, false, progressPaint);
    }
}
