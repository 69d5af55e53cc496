/*
 * Draws one stroked circle whose radius, thickness, color and alpha are set through synchronized
 * setters. Those setters call postInvalidate, so they can be called from any thread. Radius and
 * thickness are passed through DensityUtil.dip2px at draw time.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cool.dong.router.R;
import cool.pang.running_router.util.DensityUtil;

public class CircleScaleView extends View {
    private int radius;
    private float thickness;
    /**
     * -1 means the color resource is used instead. Since -1 is also opaque white,
     * setColor(Color.WHITE) falls back to the resource color too.
     */
    private int color = -1;
    /**
     * Alpha starts at 0, so the circle is fully transparent until setiAlpha gives it a value up to
     * 255.
     */
    private int alpha;
    private Paint paint;
    private Context context;

    public CircleScaleView(Context context) {
        this(context, null);
    }

    public CircleScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.paint = new Paint();
    }

    public synchronized int getColor() {
        return this.color;
    }

    public synchronized void setColor(int color) {
        this.color = color;
        this.postInvalidate();
    }

    public synchronized int getiAlpha() {
        return this.alpha;
    }

    public synchronized void setiAlpha(int alpha) {
        this.alpha = alpha;
        this.postInvalidate();
    }

    public synchronized float getThickness() {
        return this.thickness;
    }

    public synchronized void setThickness(float thickness) {
        if (thickness < 0.0F) {
            throw new IllegalArgumentException("thickness not less than 0");
        } else {
            this.thickness = thickness;
            this.postInvalidate();
        }
    }

    public synchronized int getRadius() {
        return this.radius;
    }

    public synchronized void setRadius(int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius not less than 0");
        } else {
            this.radius = radius;
            this.postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The center uses half the width for both x and y, so the circle is centered only in a
        // square view.
        int center = this.getWidth() / 2;
        if (this.color == -1) {
            this.paint.setColor(this.context.getResources().getColor(R.color.stay_here_circle_scale_color));
        } else {
            this.paint.setColor(this.color);
        }

        // This is set after the color, so this alpha replaces any alpha carried in color.
        this.paint.setAlpha(this.alpha);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(DensityUtil.dip2px(this.context, this.thickness));
        this.paint.setAntiAlias(true);
        canvas.drawCircle((float) center, (float) center, DensityUtil.dip2px(this.context, this.radius), this.paint);
    }
}
