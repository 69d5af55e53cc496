/*
 * Draws a loading spinner: a faint full circle as a track, with a 100-degree arc on top. An
 * infinite linear ValueAnimator moves the arc's start angle through 360 degrees each second. start
 * replaces any running animator, and stop ends it. Each animation update redraws the view.
 */
package cool.pang.running_router.view.loadingdlg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LVCircularRing extends View {

    private Paint arcPaint,trackPaint;
    /**
     * The smaller of the measured width and height, so the ring fits in a square at the top-left.
     */
    private float size=0;
    /**
     * Keeps the 8 px stroke inside the view. With size 100 the radius is 45, so the stroke spans
     * 41 to 49 from the centre, within the 50 px half-size.
     */
    private float strokeInset=0;
    ValueAnimator animator;
    private float startAngle=0;
    /**
     * Default white at alpha 100 of 255.
     */
    private int trackColor = Color.argb(100,255,255,255);
    public final String className=getClass().getSimpleName();

    public LVCircularRing(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public LVCircularRing(Context context, AttributeSet attrs) {
        this(context, attrs,0);

    }

    public LVCircularRing(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(getMeasuredWidth()>getMeasuredHeight()){
            this.size=getMeasuredHeight();
        }else {
            this.size=getMeasuredWidth();
        }
        // strokeInset is fixed at 5 and does not scale with size.
        strokeInset=5;


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Colours are set on every draw. The arc is always drawn white here, so only the track
        // shows the colour given to setColor.
        trackPaint.setColor(trackColor);

        canvas.drawCircle(size/2f,size/2f,size/2f-strokeInset,trackPaint);

        arcPaint.setColor(Color.WHITE);

        RectF mCircleBounds = new RectF(strokeInset,
                strokeInset, size -strokeInset, size -strokeInset);

        // The animation moves startAngle, so the 100-degree arc turns around the ring.
        canvas.drawArc(mCircleBounds, startAngle, 100f,
                false, arcPaint);



    }
    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(trackColor);
        arcPaint.setStrokeWidth(8);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8);
        trackPaint.setColor(trackColor);
    }

    public void start(){
        // Stopping first keeps two animators from driving startAngle at once.
        stop();
        startAnimator(0f, 1.0f, 1000L);
    }

    public void stop(){
        if(animator!=null){
            clearAnimation();
            // cancel then end stops the animation at once, whatever its repeat count.
            animator.setRepeatCount(1);
            animator.cancel();
            animator.end();
        }

    }

    private ValueAnimator startAnimator(float start, float end, long duration) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Maps 0..1 to 0..360 degrees. For example, 0.25 gives 90, so the arc runs from 90
                // to 190 degrees.
                startAngle=360*value;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // The animator was just created and is never running yet, so it always starts.
        if (!animator.isRunning())
            animator.start();

        return animator;
    }
    /**
     * The track colour is stored so onDraw uses it; the arc colour set here is replaced by white
     * on the next draw.
     */
    public void setColor(@ColorInt int color){
        this.trackColor=color;
        arcPaint.setColor(color);
        trackPaint.setColor(color);
    }
}
