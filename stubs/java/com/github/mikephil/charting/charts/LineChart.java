// Stand-in for the chart library's LineChart: a View that keeps its data and draws each data set as a line in its colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.l;
import com.github.mikephil.charting.data.m;
import com.github.mikephil.charting.data.n;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;

/**
 * Subclasses hook in through a() (paints made), d() (vertical grid), e() (values) and
 * a(float, float[], float) (y labels), and read the fields below under their short names.
 */
public class LineChart extends View {

    /** j: border paint, b its width; h: grid paint; M: value paint; I: y label paint. */
    protected Paint j, h, M, I;
    protected float b = 1f;
    /** The content area's left, top and bottom offsets in pixels. */
    protected float z, A, C;
    /** The canvas being drawn on. */
    protected Canvas E;
    protected m D;
    /** Maps x index and value to pixels. */
    protected Transformer af = new Transformer();
    protected YLabels s = new YLabels();
    /** The unit written after values when T is set. */
    protected String x = "";
    /** Whether the vertical grid is drawn. */
    protected boolean l = true;
    protected boolean T;
    /** The drawn share of the y values and of the points (no animation here: whole). */
    protected float am = 1f, an = 1f;

    private Paint xLabelPaint, linePaint, fillPaint, gridBackgroundPaint;
    private final XLabels xLabels = new XLabels();
    private final Legend legend = new Legend();
    private float offsetRight, pad;
    private boolean startAtZero = true, fixedRange;
    private float fixedMin, fixedMax;
    private boolean drawYValues = true, drawBorder = true, drawGridBackground = true,
            drawHorizontalGrid = true, drawXLabels = true, drawYLabels = true;
    private String description = "";

    public LineChart(Context context) {
        super(context);
        a();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        a();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        a();
    }

    /** Makes the paints. */
    protected void a() {
        float dp = getResources().getDisplayMetrics().density;
        j = stroke(Color.BLACK, b);
        h = stroke(Color.LTGRAY, 1f);
        linePaint = stroke(Color.BLACK, 1f);
        M = new Paint(Paint.ANTI_ALIAS_FLAG);
        M.setTextAlign(Paint.Align.CENTER);
        M.setTextSize(9 * dp);
        I = new Paint(Paint.ANTI_ALIAS_FLAG);
        I.setTextAlign(Paint.Align.RIGHT);
        xLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xLabelPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridBackgroundPaint = new Paint();
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    private static Paint stroke(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    public void setData(m data) {
        D = data;
    }

    /** Fixes the y axis to min..max instead of fitting it to the data. */
    public void a(float min, float max, boolean invalidate) {
        fixedRange = true;
        fixedMin = min;
        fixedMax = max;
        if (invalidate) {
            invalidate();
        }
    }

    public YLabels getYLabels() {
        return s;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setDrawYValues(boolean draw) {
        drawYValues = draw;
    }

    public void setDrawBorder(boolean draw) {
        drawBorder = draw;
    }

    /** No legend is drawn. */
    public void setDrawLegend(boolean draw) {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** This stand-in takes no touches: no highlight, drag, scaling or zoom. */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    public void setDrawVerticalGrid(boolean draw) {
        l = draw;
    }

    public void setDrawHorizontalGrid(boolean draw) {
        drawHorizontalGrid = draw;
    }

    public void setBorderColor(int color) {
        j.setColor(color);
    }

    public void setGridColor(int color) {
        h.setColor(color);
    }

    public void setValueTypeface(Typeface typeface) {
        M.setTypeface(typeface);
    }

    public void setDrawYLabels(boolean draw) {
        drawYLabels = draw;
    }

    public void setDrawXLabels(boolean draw) {
        drawXLabels = draw;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (D == null) {
            return;
        }
        E = canvas;
        prepare();
        float right = getWidth() - offsetRight, bottom = getHeight() - C;
        if (drawGridBackground) {
            canvas.drawRect(z, A, right, bottom, gridBackgroundPaint);
        }
        float[] yPositions = new float[s.b * 2];
        for (int i = 0; i < s.b; i++) {
            yPositions[i * 2 + 1] = s.getEntry(i);
        }
        af.a(yPositions);
        if (drawHorizontalGrid) {
            for (int i = 1; i < yPositions.length; i += 2) {
                canvas.drawLine(z, yPositions[i], right, yPositions[i], h);
            }
        }
        d();
        drawLines(right, bottom);
        if (drawYValues) {
            e();
        }
        if (drawXLabels) {
            drawXLabels(bottom);
        }
        if (drawYLabels) {
            a(z - I.getTextSize() / 2, yPositions, I.getTextSize() / 3);
        }
        if (drawBorder) {
            canvas.drawRect(z, A, right, bottom, j);
        }
        if (!description.isEmpty()) {
            canvas.drawText(description, right - M.measureText(description) / 2, bottom - M.getTextSize(), M);
        }
    }

    /** Fits the y axis and the content area to the data and labels, then sets the mapping. */
    private void prepare() {
        float dp = getResources().getDisplayMetrics().density;
        s.applyTo(I, dp);
        xLabels.applyTo(xLabelPaint, dp);
        float min = fixedMin, max = fixedMax;
        if (!fixedRange) {
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;
            for (n set : D.l()) {
                for (l entry : set.l()) {
                    min = Math.min(min, entry.d());
                    max = Math.max(max, entry.d());
                }
            }
            if (min > max) {
                min = 0;
                max = 1;
            }
            if (startAtZero) {
                min = Math.min(min, 0);
                max = Math.max(max, 0);
            }
        }
        if (max - min < 1e-6f) {
            max = min + 1;
        }
        ArrayList<Float> values = new ArrayList<>();
        if (s.getLabelCount() > 0) {
            float step = (max - min) / s.getLabelCount();
            float first = (float) Math.ceil(min / step) * step;
            for (int k = 0; k <= s.getLabelCount(); k++) {
                if (first + k * step <= max + step / 1000) {
                    values.add(first + k * step);
                }
            }
        }
        float[] entries = new float[values.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = values.get(i);
        }
        s.setEntries(entries);

        pad = 5 * dp;
        z = pad + (drawYLabels ? I.measureText("-000") + I.getTextSize() / 2 : 0);
        A = pad + (drawYLabels ? I.getTextSize() / 2 : 0);
        C = pad + (drawXLabels ? xLabelPaint.getTextSize() + pad : 0);
        offsetRight = pad;
        af.set(z, A, getWidth() - offsetRight - z, getHeight() - C - A,
                Math.max(1, D.m() - 1), min, max - min);
    }

    private void drawLines(float right, float bottom) {
        E.save();
        E.clipRect(z, A, right, bottom);
        for (n set : D.l()) {
            float[] pts = af.a(set.l(), am);
            if (pts.length == 0) {
                continue;
            }
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 2; i < pts.length; i += 2) {
                path.lineTo(pts[i], pts[i + 1]);
            }
            if (set.isDrawFilled()) {
                Path fill = new Path(path);
                fill.lineTo(pts[pts.length - 2], bottom);
                fill.lineTo(pts[0], bottom);
                fill.close();
                fillPaint.setColor(set.getFillColor());
                fillPaint.setAlpha(set.getFillAlpha());
                E.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.s());
            linePaint.setStrokeWidth(set.getLineWidth());
            E.drawPath(path, linePaint);
            if (set.h()) {
                fillPaint.setColor(set.s());
                for (int i = 0; i < pts.length; i += 2) {
                    E.drawCircle(pts[i], pts[i + 1], set.d(), fillPaint);
                }
            }
        }
        E.restore();
    }

    /** Vertical grid: one line at every x label drawn. */
    protected void d() {
        if (!l || D == null) {
            return;
        }
        float[] pt = new float[2];
        for (int i = 0; i < D.m(); i += Math.max(1, xLabels.c)) {
            pt[0] = i;
            af.a(pt);
            if (pt[0] >= z && pt[0] <= getWidth()) {
                E.drawLine(pt[0], A, pt[0], getHeight() - C, h);
            }
        }
    }

    /** Each point's value above it, in its set's colour. */
    protected void e() {
        for (n set : D.l()) {
            ArrayList<l> entries = set.l();
            float[] positions = af.a(entries, am);
            float offset = set.h() ? set.d() * 1.75f : set.d() * 0.875f;
            for (int i = 0; i < positions.length * an; i += 2) {
                if (b(positions[i])) {
                    break;
                }
                if (c(positions[i]) || d(positions[i + 1]) || e(positions[i + 1])) {
                    continue;
                }
                M.setColor(set.s());
                String value = String.valueOf(Math.round(entries.get(i / 2).d() * 10) / 10f);
                E.drawText(T ? value + x : value, positions[i], positions[i + 1] - offset, M);
            }
        }
    }

    /** The y labels at the left of the content, positions holding x,y pairs. */
    protected void a(float xPos, float[] positions, float offset) {
        for (int i = 0; i < s.b; i++) {
            E.drawText(s.c(i), xPos, positions[i * 2 + 1] + offset, I);
        }
    }

    private void drawXLabels(float bottom) {
        ArrayList<String> labels = D.getXVals();
        float[] pt = new float[2];
        for (int i = 0; i < labels.size(); i += Math.max(1, xLabels.c)) {
            pt[0] = i;
            af.a(pt);
            String label = labels.get(i);
            if (xLabels.isAvoidFirstLastClipping()) {
                float half = xLabelPaint.measureText(label) / 2;
                pt[0] = Math.max(half, Math.min(getWidth() - half, pt[0]));
            }
            E.drawText(label, pt[0], bottom + pad + xLabelPaint.getTextSize() * 0.8f, xLabelPaint);
        }
    }

    /** Whether x lies right of the content. */
    protected boolean b(float x) {
        return x > getWidth() - offsetRight;
    }

    /** Whether x lies left of the content. */
    protected boolean c(float x) {
        return x < z;
    }

    /** Whether y lies above the content. */
    protected boolean d(float y) {
        return y < A;
    }

    /** Whether y lies below the content. */
    protected boolean e(float y) {
        return y > getHeight() - C;
    }

    /** Maps x index and value to pixels inside the content area. */
    public static class Transformer {

        private float left, top, width, height, xRange, yMin, yRange;

        void set(float left, float top, float width, float height, float xRange, float yMin, float yRange) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.xRange = xRange;
            this.yMin = yMin;
            this.yRange = yRange;
        }

        /** Maps x,y pairs in place. */
        public void a(float[] pts) {
            for (int i = 0; i + 1 < pts.length; i += 2) {
                pts[i] = left + pts[i] / xRange * width;
                pts[i + 1] = top + height - (pts[i + 1] - yMin) / yRange * height;
            }
        }

        /** The points' pixel x,y pairs, their values scaled by phaseY. */
        public float[] a(ArrayList<?> entries, float phaseY) {
            float[] pts = new float[entries.size() * 2];
            for (int i = 0; i < entries.size(); i++) {
                l entry = (l) entries.get(i);
                pts[i * 2] = entry.getXIndex();
                pts[i * 2 + 1] = entry.d() * phaseY;
            }
            a(pts);
            return pts;
        }
    }
}
