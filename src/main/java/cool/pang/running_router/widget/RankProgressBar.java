/*
 * Draws an image bar whose visible part shrinks with progress, on a 0 to 1000 scale, and paints a
 * rank name and an optional score over it in white. setProgress turns progress into right padding,
 * so the image's content area ends near the filled point, and onDraw places the score relative to
 * that same point. Getters, setters and onDraw share the object lock, and the setters use
 * postInvalidate so they can be called from any thread.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import cool.pang.running_router.ResourceIds;
import cool.pang.running_router.util.DensityUtil;

public class RankProgressBar extends ImageView{

	private static final int MAX_PROGRESS = 1000;
	private Context context;
	private Paint paint;
	private float textSize;
	private int progress;
	/**
	 * -1 means no score, and onDraw then draws only the name.
	 */
	private int score = -1;
	private String rankName;

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		this.progress = progress;
		// Right padding is the unfilled share of the width plus a 20dp margin. Example: width
		// 500px and progress 600 give (1000-600)/1000*500 = 200px, plus 20dp. Before layout
		// getWidth is 0, so only the 20dp margin applies.
		int rightPadding = (int)((((float)MAX_PROGRESS - (float)progress) / (float)MAX_PROGRESS) * this.getWidth()) + DensityUtil.dpToPx(context, 20);
		this.setPadding(0, 0, rightPadding, 0);
		postInvalidate();
	}

	public synchronized int getScore() {
		return score;
	}

	public synchronized void setScore(int score) {
		this.score = score;
		postInvalidate();
	}

	public synchronized String getRankName() {
		return rankName;
	}

	public synchronized void setRankName(String rankName) {
		this.rankName = rankName;
		postInvalidate();
	}
	
	public RankProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RankProgressBar(Context context) {
		this(context, null);
	}

	public RankProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RankProgress);
		paint = new Paint();
		// Text size in pixels, taken from the first styleable attribute, or 15 when that attribute
		// is absent.
		textSize = a.getDimension(0, 15);
		this.setPadding(0, 0, DensityUtil.dpToPx(context, 20), 0);
		a.recycle();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.WHITE);  
		paint.setTextSize(textSize);  
		paint.setTypeface(Typeface.DEFAULT); 
		// The name starts 10dp from the left, with its baseline half the text size below the
		// vertical centre, which roughly centres the text.
		canvas.drawText(rankName, DensityUtil.dpToPx(context, 10), getHeight() / 2 + textSize / 2, paint);

		paint.setColor(Color.WHITE);  
		paint.setTextSize(textSize);  
		paint.setTypeface(Typeface.DEFAULT);   
		if(score != -1) {
			float nameEndX = DensityUtil.dpToPx(context, 10) + paint.measureText(rankName);
			float scoreWidth = paint.measureText(score + "分");
			// Tries to end the score 30dp before the filled point. Example: width 500, progress
			// 600, a 40px score and 30dp as 60px give x = 300-40-60 = 200. That x is used only if
			// it lies right of the name's end; otherwise the score goes 10dp after the name.
			if(getWidth() * ((float)progress / MAX_PROGRESS) - scoreWidth - DensityUtil.dpToPx(context, 30) > nameEndX) {
				canvas.drawText(score + "分", getWidth() * ((float)progress / MAX_PROGRESS) - scoreWidth - DensityUtil.dpToPx(context, 30), getHeight() / 2 + textSize / 2, paint);
			}
			else  {
				canvas.drawText(score + "分", nameEndX + DensityUtil.dpToPx(context, 10), getHeight() / 2 + textSize / 2, paint);
			}
		}
	}
}
