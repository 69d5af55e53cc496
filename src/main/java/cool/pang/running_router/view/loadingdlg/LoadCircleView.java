/*
 * Draws a spinner of 12 spokes around the centre: four consecutive spokes in grey and the rest in
 * white. The grey group moves one spoke per frame, and each draw schedules the next one 50 ms
 * later, so a full turn takes 600 ms. The view measures itself as a square.
 */
package cool.pang.running_router.view.loadingdlg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cool.pang.running_router.util.DensityUtil;

public class LoadCircleView extends View {
    private Paint paint;
    public final String className=getClass().getSimpleName();
    private float strokeWidth=0;
    private int size=0;
    private RectF rect;
    private int frame=0;
    private Context context;

    public LoadCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initPaint();

    }
    public LoadCircleView(Context context) {
        this(context, null);
    }
    public LoadCircleView(Context context, AttributeSet attrs) {
        this(context, attrs,0);

    }
    public void initPaint(){
        paint =new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If neither dimension is AT_MOST, the larger size is used. If only the width is AT_MOST,
        // the height is used; if only the height is, the width is used. If both are AT_MOST, the
        // size falls back to 50 dp.
        int widthMode=MeasureSpec.getMode(widthMeasureSpec);
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightMode=MeasureSpec.getMode(heightMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);
        if(widthMode!= MeasureSpec.AT_MOST&&heightMode!= MeasureSpec.AT_MOST){
            this.size=widthSize<heightSize?heightSize:widthSize;
        }else if(widthMode== MeasureSpec.AT_MOST&&heightMode!= MeasureSpec.AT_MOST){
            this.size=heightSize;
        }else if(widthMode!= MeasureSpec.AT_MOST){
            this.size=widthSize;
        }else {
            this.size=DensityUtil.dip2px(context,50);
        }
        setMeasuredDimension(size, size);


        strokeWidth=8;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The radius keeps 8 px clear of the edge, matching the stroke width.
        int circleCenter = size >> 1;
        int mRadius = (size >> 1) - 8;

        if(frame>=12){
            frame=0;
        }

        for (int i=0;i<12;i++){


            // Spokes frame to frame+3 are grey. Past frame 8 the group wraps around: at frame 10,
            // spokes 10, 11, 0 and 1 are grey.
            if(i<frame+4&&i>=frame){
                paint.setColor(Color.GRAY);
            }else if(frame>8&&i<(frame+4-12)){
                paint.setColor(Color.GRAY);
            }else {
                paint.setColor(Color.WHITE);
            }

            // Each spoke runs vertically from half the radius below the centre down to twice the
            // radius. The 30-degree rotate then moves to the next of the 12 positions, turning the
            // canvas a full 360 degrees by the end of the loop.
            canvas.drawLine(circleCenter,(float) (circleCenter+mRadius*0.5),circleCenter,mRadius*2,paint);
            canvas.rotate(30,circleCenter,circleCenter);
        }
        frame++;
        // Redrawing is self-scheduled every 50 ms for as long as the view keeps being drawn.
        postInvalidateDelayed(50);

    }
}
