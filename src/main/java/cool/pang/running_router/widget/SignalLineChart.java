package cool.pang.running_router.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

public class SignalLineChart extends LineChart {
	public SignalLineChart(Context context) {
		super(context);
	}

	public SignalLineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignalLineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();
		// The border paint is set to gray, with a stroke width of borderWidth.
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void drawVerticalGrid() {
		// The line is drawn only while drawVerticalGrid is set and currentData is non-null. It is skipped when the mapped x
		// falls left of offsetLeft or past the view width.
		if (drawVerticalGrid && currentData != null) {
			float[] pts1 = { 0f, 0f };
			if (0 < currentData.getXValCount()) {
				pts1[0] = 0;
				// 映射为像素坐标，位于可见范围内时画一条竖线
				transformer.pointValuesToPixel(pts1);
				if (pts1[0] < offsetLeft)
					return;
				else if (pts1[0] > getWidth())
					return;
				else {
					drawCanvas.drawLine(pts1[0], offsetTop, pts1[0], getHeight()
							- offsetBottom, gridPaint);
				}
			}
		}
	}

}
