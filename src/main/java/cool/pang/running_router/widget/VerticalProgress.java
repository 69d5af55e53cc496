/*
 * Shows a standard ProgressBar turned upright. Measuring and size changes pass width and height to
 * the parent class swapped, and drawing rotates the canvas so the bar fills from bottom to top.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class VerticalProgress extends ProgressBar {
	public VerticalProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalProgress(Context context) {
		super(context);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn, shifting by the view height maps a point (x, y) of the
		// horizontal drawing to (y, height - x), so x = 0 lands at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldw, oldh);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		postInvalidate();
	}
}
