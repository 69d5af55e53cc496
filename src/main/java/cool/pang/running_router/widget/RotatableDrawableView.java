/*
 * Draws one drawable at a size set by hand, rotated by a set angle. Width and height come from the
 * setters rather than from the drawable. At exactly 90 degrees both measuring and drawing swap
 * them so the rotated image fits the view. The setters neither request layout nor redraw, so
 * callers must do so after changing them, and setImageResource must run before the first draw.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class RotatableDrawableView extends View {
	private float rotateDegrees;

	private int backgroundWidth;

	private int backgroundHeight;

	private Drawable backgroundDrawable;
	private Context context;

	public RotatableDrawableView(Context context) {
		super(context);
		this.context = context;
	}

	public Drawable getBackGroudDrawable() {
		return backgroundDrawable;
	}

	public void setImageResource(int resId) {
		backgroundDrawable = context.getResources().getDrawable(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 旋转90度时绕原点旋转，再平移回可见区域
		if (this.rotateDegrees == 90.0f) {
			// Rotating 90 degrees about the origin moves the image left of the view. Translating
			// by -backgroundHeight in the rotated frame brings it back, filling backgroundHeight
			// by backgroundWidth.
			canvas.rotate(rotateDegrees, 0, 0);
			canvas.translate(0, -backgroundHeight);
		} else {
			// Other angles turn the image around its centre without resizing the view, so rotated
			// corners can fall outside it.
			canvas.rotate(rotateDegrees, this.backgroundWidth / 2,
					this.backgroundHeight / 2);
		}
		backgroundDrawable.setBounds(0, 0, backgroundWidth, backgroundHeight);
		backgroundDrawable.draw(canvas);
	}

	public float getRotateDegrees() {
		return rotateDegrees;
	}

	public void setRotateDegrees(float rotateDegrees) {
		this.rotateDegrees = rotateDegrees;
	}

	public int getBackGroundWidth() {
		return backgroundWidth;
	}

	public void setBackGroundWidth(int backgroundWidth) {
		this.backgroundWidth = backgroundWidth;
	}

	public int getBackGroundHeight() {
		return backgroundHeight;
	}

	public void setBackGroundHeight(int backgroundHeight) {
		this.backgroundHeight = backgroundHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (this.rotateDegrees == 90.0f) {
			this.setMeasuredDimension(backgroundHeight, backgroundWidth);
		} else {
			this.setMeasuredDimension(backgroundWidth, backgroundHeight);
		}
	}
}
