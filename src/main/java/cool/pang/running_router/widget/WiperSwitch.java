/*
 * A drag switch drawn from a track bitmap and a thumb bitmap. Touches go through its own
 * OnTouchListener: down starts tracking inside the track and move updates currentX. Up sets
 * isChecked by which half of the track the finger left on, then notifies the listener. onDraw puts
 * the thumb under the finger while touching and at either end otherwise, always clamped to the
 * track. setChecked changes the state from code without calling the listener.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cool.dong.router.R;
import cool.pang.running_router.util.DensityUtil;

/**
 * 滑动开关
 */
public class WiperSwitch extends View implements View.OnTouchListener {
	private boolean isChecked = false; // 标记是否处于开启状态
	private boolean isTouching = false; // 标记是否处于滑动状态

	private Bitmap thumb; // 滑块位图
	private Bitmap backgroundOn;
	private Bitmap backgroundOff;

	private OnChangedListener listener;

	private float currentX; // 滑块的新位置
	private float downX; // 记录滑动的起始位置
	
	private Context context;

	public WiperSwitch(Context context) {
		super(context);
		this.context = context;
		initBitmaps();
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initBitmaps();
	}


	public void initBitmaps() {
		// Sizes are in dp, 120 by 36 for the thumb and 240 by 36 for the track. They apply only
		// when the drawable is not a BitmapDrawable; a bitmap drawable keeps its own size. Both
		// track states use the same image.
		this.thumb = createBitmap(getResources().getDrawable(R.drawable.wifi_stability_test_btn_pressed), 120, 36);
		Drawable d = getResources().getDrawable(R.drawable.wifi_stability_test_btn_normal);
		this.backgroundOn = createBitmap(d, 240, 36);
		this.backgroundOff = createBitmap(d, 240, 36);
		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float thumbX;
		// The track bitmap is chosen from currentX: left of the middle draws backgroundOn,
		// otherwise backgroundOff.
		if (currentX < (backgroundOff.getWidth() / 2)) {
			canvas.drawBitmap(this.backgroundOn, matrix, paint);
		} else {
			canvas.drawBitmap(this.backgroundOff, matrix, paint);
		}
		if (isTouching) {
			if (currentX >= this.backgroundOff.getWidth()) {
				thumbX = backgroundOff.getWidth() - thumb.getWidth() / 2;
			} else {
				thumbX = currentX - thumb.getWidth() / 2;
			}
		} else {
			if (isChecked) {
				thumbX = this.backgroundOff.getWidth() - thumb.getWidth();
			} else {
				thumbX = 0;
			}
		}
		// The clamp keeps the thumb inside the track. Example: with a 480px track and a 240px
		// thumb, a finger at 300 gives 300-120 = 180, which is kept; a finger at 50 gives -70,
		// clamped to 0.
		if (thumbX < 0) {
			thumbX = 0;
		} else if (thumbX > backgroundOff.getWidth() - thumb.getWidth()) {
			thumbX = backgroundOff.getWidth() - thumb.getWidth();
		}

		canvas.drawBitmap(this.thumb, thumbX, 0, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the track bitmap is declined, so the view gets no further events
			// from that gesture.
			if (event.getX() > backgroundOn.getWidth()
					|| event.getY() > backgroundOn.getHeight()) {
				return false;
			}
			isTouching = true;
			downX = event.getX();
			currentX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			isTouching = false;
			// The result depends only on where the finger is released, not on how far it moved.
			// The listener is called on every release, even when the state stays the same.
			if (event.getX() >= (backgroundOff.getWidth() / 2)) {
				isChecked = true;
				currentX = backgroundOff.getWidth() - thumb.getWidth();
			} else {
				isChecked = false;
				currentX = 0;
			}
			if (listener != null) {
				listener.onChanged(WiperSwitch.this, isChecked);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A parent took the gesture: the thumb goes back to the unchanged state.
			isTouching = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false keeps this method out of the way: events the listener accepts never
		// reach it, and declined presses are not consumed.
		return false;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setChecked(boolean isChecked) {
		if (isChecked) {
			// This places currentX past the track width; onDraw uses isChecked rather than
			// currentX when not touching.
			currentX = this.backgroundOn.getWidth();
		} else {
			currentX = 0;
		}
		// No listener call here; only a finger release notifies.
		this.isChecked = isChecked;
		invalidate();
	}

	public interface OnChangedListener {
		void onChanged(WiperSwitch wiperSwitch, boolean checkState);
	}
	
	 public Bitmap createBitmap(Drawable drawable, int width, int height){
	        Bitmap bit = null;

	        if(drawable instanceof BitmapDrawable ){
	            BitmapDrawable bd = (BitmapDrawable) drawable;
	            bit = bd.getBitmap();
	        }else{

	            bit = Bitmap.createBitmap(DensityUtil.dpToPx(context, width),
	                   DensityUtil.dpToPx(context, height), Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bit);
	            drawable.setBounds(0, 0, canvas.getWidth(),
	                    canvas.getHeight());
	            drawable.draw(canvas);
	        }
	        return bit;

	}

}
