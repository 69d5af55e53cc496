/*
 * Shows an image with rounded corners. It draws the whole view into an off-screen bitmap, erases
 * the four corner areas outside a quarter ellipse, and copies the result to the real canvas. The
 * corner radii come from XML attributes, or default to 5dp when the view is built in code.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cool.pang.running_router.ResourceIds;

public class RoundAngleImageView extends ImageView {

	private Paint cornerPaint;
	private Paint bitmapPaint;
	private int radiusX = 5;
	private int radiusY = 5;

	public RoundAngleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundAngleImageView);
			// With attributes, the two styleable entries give pixel radii: index 1 is horizontal
			// and index 0 is vertical. The fallback 5 is then taken as raw pixels, not scaled.
			radiusX = a.getDimensionPixelSize(1, radiusX);
			radiusY = a.getDimensionPixelSize(0, radiusY);
		}
		else {
		    float density = context.getResources().getDisplayMetrics().density;
			// Code-built views scale the default 5 by screen density; at density 3 each radius
			// becomes 15px.
			radiusX = (int) (density * radiusX);
			radiusY = (int) (density * radiusY);
		}

		cornerPaint = new Paint();
		cornerPaint.setColor(Color.WHITE);
		cornerPaint.setAntiAlias(true);
		// DST_OUT clears the already drawn pixels wherever this paint draws, so the corner shapes
		// become transparent; the white colour only supplies full alpha.
		cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		bitmapPaint = new Paint();
		bitmapPaint.setXfermode(null);
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawing into a fresh bitmap each time limits the erasing to this view's pixels, leaving
		// what lies beneath it on the screen canvas untouched.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		super.draw(c);
		drawTopLeftCorner(c);
		drawTopRightCorner(c);
		drawBottomLeftCorner(c);
		drawBottomRightCorner(c);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		// The bitmap is freed right after being copied to the screen canvas.
		bitmap.recycle();
	}

	private void drawTopLeftCorner(Canvas c) {
		Path path = new Path();
		path.moveTo(0, radiusY);
		path.lineTo(0, 0);
		path.lineTo(radiusX, 0);
		// The path runs from the left edge up to the corner, across to (radiusX, 0), then along
		// the oval's arc back to the left edge. It encloses just the sliver between the square
		// corner and the curve, and the other three corners mirror this.
		path.arcTo(new RectF(0, 0, radiusX * 2, radiusY * 2), -90, -90);
		path.close();
		c.drawPath(path, cornerPaint);
	}

	private void drawBottomLeftCorner(Canvas c) {
		Path path = new Path();
		path.moveTo(0, getHeight() - radiusY);
		path.lineTo(0, getHeight());
		path.lineTo(radiusX, getHeight());
		path.arcTo(new RectF(0, getHeight() - radiusY * 2, radiusX * 2 + 0, getHeight()), 90, 90);
		path.close();
		c.drawPath(path, cornerPaint);
	}

	private void drawBottomRightCorner(Canvas c) {
		Path path = new Path();
		path.moveTo(getWidth() - radiusX, getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo(getWidth(), getHeight() - radiusY);
		path.arcTo(new RectF(getWidth() - radiusX * 2, getHeight() - radiusY * 2, getWidth(), getHeight()), 0, 90);
		path.close();
		c.drawPath(path, cornerPaint);
	}

	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(getWidth(), radiusY);
		path.lineTo(getWidth(), 0);
		path.lineTo(getWidth() - radiusX, 0);
		path.arcTo(new RectF(getWidth() - radiusX * 2, 0, getWidth(), radiusY * 2 + 0), -90, 90);
		path.close();
		canvas.drawPath(path, cornerPaint);
	}
}
