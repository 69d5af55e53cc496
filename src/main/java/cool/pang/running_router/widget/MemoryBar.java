/*
 * Draws three concentric stroked rings, outer, middle and inner, with colors and widths taken from
 * styled attributes that have fixed defaults. The rings are sized from the view width so that each
 * one starts where the next ring out ends. A max and a progress value are stored with range
 * checks. Only setProgress requests a redraw; the other setters just store values for the next
 * draw.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cool.dong.router.R;
import cool.pang.running_router.ResourceIds;

public class MemoryBar extends View {
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    private int centerColor;
    private int circleColor;
    private int circleProgressColor;
    /**
     * Both values are replaced from color resources in the constructor, so BLUE holds only until
     * the constructor ends.
     */
    private int hardTestCircleColor1 = Color.BLUE;
    private int hardTestCircleColor2 = Color.BLUE;
    private Paint ringPaint = new Paint();
    private Paint extraPaint = new Paint();
    private int textColor;
    private float textSize;
    private float roundWidth;
    private int max;
    private int progress;
    private float outerStrokeWidth;
    private int outerColor;
    private int extraColor;
    private float innerStrokeWidth;
    private int innerColor;

    public MemoryBar(Context context) {
        this(context, null);
    }

    public MemoryBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MemoryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their index in the MemoryBar styleable array, so these numbers
        // must follow that array's order. Each call returns its default when the attribute is
        // absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.MemoryBar);
        this.centerColor = typedArray.getColor(0, Color.WHITE);
        this.circleColor = typedArray.getColor(8, Color.RED);
        this.circleProgressColor = typedArray.getColor(9, Color.GREEN);
        this.textColor = typedArray.getColor(11, Color.GREEN);
        // getDimension returns pixels, and the 15 and 5 defaults are used as pixels too.
        this.textSize = typedArray.getDimension(12, 15.0F);
        this.roundWidth = typedArray.getDimension(10, 5.0F);
        this.max = typedArray.getInteger(4, 100);
        this.outerStrokeWidth = typedArray.getDimension(7, 5.0F);
        this.outerColor = typedArray.getColor(5, Color.GREEN);
        this.extraColor = typedArray.getColor(6, Color.GREEN);
        this.innerStrokeWidth = typedArray.getDimension(3, 5.0F);
        this.innerColor = typedArray.getColor(2, Color.GREEN);
        this.hardTestCircleColor1 = context.getResources().getColor(R.color.hard_test_circle_color_1);
        this.hardTestCircleColor2 = context.getResources().getColor(R.color.hard_test_circle_color_2);
        // recycle returns the array to the system pool, so it must come after the last read.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width is used on both axes, so the rings assume a square view.
        int center = this.getWidth() / 2;
        // Example with width 200, roundWidth 10 and both stroke widths 5: center is 100 and radius
        // is 95. The outer ring at 97.5 spans 95 to 100, the middle ring at 90 spans 85 to 95, and
        // the inner ring at 82.5 spans 80 to 85.
        int radius = (int) ((float) center - this.roundWidth / 2.0F);
        this.ringPaint.setColor(this.outerColor);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.outerStrokeWidth);
        this.ringPaint.setAntiAlias(true);
        canvas.drawCircle((float) center, (float) center, (float) center - this.outerStrokeWidth / 2.0F, this.ringPaint);
        this.ringPaint.setColor(this.circleColor);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.roundWidth);
        this.ringPaint.setAntiAlias(true);
        // Inset by the whole outer stroke so the circle ring starts where the outer ring ends.
        canvas.drawCircle((float) center, (float) center, (float) radius - this.outerStrokeWidth, this.ringPaint);
        this.ringPaint.setColor(this.innerColor);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.innerStrokeWidth);
        this.ringPaint.setAntiAlias(true);
        // The inner ring sits inside the circle ring the same way, so the three strokes butt
        // together without overlapping.
        canvas.drawCircle((float) center, (float) center, (float) radius - this.roundWidth / 2.0F - this.outerStrokeWidth - this.innerStrokeWidth / 2.0F, this.ringPaint);
    }

    public synchronized int getMax() {
        return this.max;
    }

    /**
     * Lowering max does not re-clamp a progress already stored above it, and no redraw is
     * requested.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        } else {
            this.max = max;
        }
    }

    public synchronized int getProgress() {
        return this.progress;
    }

    /**
     * Negative values throw, and values above max are cut to max: with max 100, setProgress(150)
     * stores 100. postInvalidate lets this be called off the UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        } else {
            if (progress > this.max) {
                progress = this.max;
            }

            if (progress <= this.max) {
                this.progress = progress;
                this.postInvalidate();
            }

        }
    }

    public int getCricleColor() {
        return this.circleColor;
    }

    public int getCenterColor() {
        return this.centerColor;
    }

    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
    }

    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return this.circleProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return this.roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
