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
	protected void a() {
		super.a();
		// The grid paint is set to gray, with a stroke width taken from b.
		j.setColor(Color.GRAY);
		j.setStrokeWidth(b);
	}

	@Override
	protected void d() {
		// The line is drawn only while l is set and D is non-null. It is skipped when the mapped x
		// falls left of z or past the view width.
		if (l && D != null) {
			float[] pts1 = { 0f, 0f };
			if (0 < D.m()) {
				pts1[0] = 0;
				// 映射为像素坐标，位于可见范围内时画一条竖线
				af.a(pts1);
				if (pts1[0] < z)
					return;
				else if (pts1[0] > getWidth())
					return;
				else {
					E.drawLine(pts1[0], A, pts1[0], getHeight()
							- C, h);
				}
			}
		}
	}

}
