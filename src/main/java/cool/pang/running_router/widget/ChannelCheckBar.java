/*
 * Shows a row of image cells in which a percentage of the cells switch to a chosen drawable and
 * the rest show a default one. setPicNum adds the cells with ids from 3000 upward, and setProgress
 * looks them up by those ids. So setItemSize, setPicNum and setResource must all be called before
 * setProgress.
 */
package cool.pang.running_router.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cool.dong.router.R;
import cool.pang.running_router.util.DensityUtil;

public class ChannelCheckBar extends LinearLayout {
	private int progress = 0;

	private int picNum = 0;

	private int itemWidth = 0;

	private int itemHeight = 0;

	private boolean initialized = false;

	private int resourceId = 0;

	private Context context;

	public ChannelCheckBar(Context context) {
		this(context, null);
	}

	public ChannelCheckBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Adds the cells still missing for the count; a smaller count keeps the cells already there.
	 * Call setItemSize first, since new cells take the size current at that moment.
	 */
	public void setPicNum(int count) {

		picNum = count;

		if (!initialized || getChildCount() < count) {
			for (int index = getChildCount(); index < count; index++) {
				ImageView imageView = new ImageView(context);
				LayoutParams layoutParams = new LayoutParams(
						itemWidth, itemHeight);
				layoutParams.setMargins(0, 0, 0, 0);
				imageView.setLayoutParams(layoutParams);
				imageView.setId(3000 + index); // 将3000 + index作为id
				imageView.setImageResource(R.drawable.channel_default);
				addView(imageView);
			}

			initialized = true;
		}
	}

	public void setResource(int id) {
		resourceId = id;
	}


	/**
	 * Width and height are passed through DensityUtil.dip2px once, and cells that were already
	 * added keep their old size.
	 */
	public void setItemSize(int width, int height) {
		itemHeight = DensityUtil
				.dip2px(context, height);
		itemWidth = DensityUtil
				.dip2px(context, width);
	}



	/**
	 * progress is a percent from 0 to 100, and the lit count is picNum * progress / 100, rounded
	 * down: with 8 cells, 50 lights 4 and 30 lights 2.
	 */
	public void setProgress(int progress) {
		// 对所有的进度进行重新设置
		for (int index = 0; index < picNum; index++) {
			ImageView imageView = findViewById(3000 + index);
			imageView.setImageResource(R.drawable.channel_default);
		}

		// 对给定的进度进行重新设置（亮）
		for (int index = 0; index < picNum * progress / 100; index++) {
			ImageView imageView = findViewById(3000 + index);
			imageView.setImageResource(resourceId);
		}

		this.progress = progress;
	}
}
