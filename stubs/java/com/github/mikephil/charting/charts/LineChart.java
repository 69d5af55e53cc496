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

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.util.ArrayList;

/**
 * Subclasses hook in through init() (paints made), drawVerticalGrid(), drawValues() and
 * drawYLabels(float, float[], float), and read the fields below.
 */
public class LineChart extends View {

    protected Paint borderPaint, gridPaint, valuePaint, yLabelPaint;
    protected float borderWidth = 1f;
    /** The content area's left, top and bottom offsets in pixels. */
    protected float offsetLeft, offsetTop, offsetBottom;
    /** The canvas being drawn on. */
    protected Canvas drawCanvas;
    protected LineData currentData;
    /** Maps x index and value to pixels. */
    protected Transformer transformer = new Transformer();
    protected YLabels yLabels = new YLabels();
    /** The unit written after values when drawUnitInChart is set. */
    protected String unit = "";
    protected boolean drawVerticalGrid = true;
    protected boolean drawUnitInChart;
    /** The drawn share of the y values and of the points (no animation here: whole). */
    protected float phaseY = 1f, phaseX = 1f;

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
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Makes the paints. */
    protected void init() {
        float dp = getResources().getDisplayMetrics().density;
        borderPaint = stroke(Color.BLACK, borderWidth);
        gridPaint = stroke(Color.LTGRAY, 1f);
        linePaint = stroke(Color.BLACK, 1f);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(9 * dp);
        yLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yLabelPaint.setTextAlign(Paint.Align.RIGHT);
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

    public void setData(LineData data) {
        currentData = data;
    }

    /** Fixes the y axis to min..max instead of fitting it to the data. */
    public void setYRange(float min, float max, boolean invalidate) {
        fixedRange = true;
        fixedMin = min;
        fixedMax = max;
        if (invalidate) {
            invalidate();
        }
    }

    public YLabels getYLabels() {
        return yLabels;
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
        drawVerticalGrid = draw;
    }

    public void setDrawHorizontalGrid(boolean draw) {
        drawHorizontalGrid = draw;
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setGridColor(int color) {
        gridPaint.setColor(color);
    }

    public void setValueTypeface(Typeface typeface) {
        valuePaint.setTypeface(typeface);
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
        // With no data this stub draws nothing, where the library's chart writes a no-data message
        // in the middle of the view.
        if (currentData == null) {
            return;
        }
        drawCanvas = canvas;
        prepare();
        float right = getWidth() - offsetRight, bottom = getHeight() - offsetBottom;
        if (drawGridBackground) {
            canvas.drawRect(offsetLeft, offsetTop, right, bottom, gridBackgroundPaint);
        }
        float[] yPositions = new float[yLabels.entryCount * 2];
        for (int i = 0; i < yLabels.entryCount; i++) {
            yPositions[i * 2 + 1] = yLabels.getEntry(i);
        }
        transformer.pointValuesToPixel(yPositions);
        if (drawHorizontalGrid) {
            for (int i = 1; i < yPositions.length; i += 2) {
                canvas.drawLine(offsetLeft, yPositions[i], right, yPositions[i], gridPaint);
            }
        }
        drawVerticalGrid();
        drawLines(right, bottom);
        if (drawYValues) {
            drawValues();
        }
        if (drawXLabels) {
            drawXLabels(bottom);
        }
        if (drawYLabels) {
            drawYLabels(offsetLeft - yLabelPaint.getTextSize() / 2, yPositions, yLabelPaint.getTextSize() / 3);
        }
        if (drawBorder) {
            canvas.drawRect(offsetLeft, offsetTop, right, bottom, borderPaint);
        }
        if (!description.isEmpty()) {
            canvas.drawText(description, right - valuePaint.measureText(description) / 2, bottom - valuePaint.getTextSize(), valuePaint);
        }
    }

    /** Fits the y axis and the content area to the data and labels, then sets the mapping. */
    private void prepare() {
        float dp = getResources().getDisplayMetrics().density;
        yLabels.applyTo(yLabelPaint, dp);
        xLabels.applyTo(xLabelPaint, dp);
        float min = fixedMin, max = fixedMax;
        if (!fixedRange) {
            min = Float.MAX_VALUE;
            max = -Float.MAX_VALUE;
            for (LineDataSet set : currentData.getDataSets()) {
                for (Entry entry : set.getYVals()) {
                    min = Math.min(min, entry.getVal());
                    max = Math.max(max, entry.getVal());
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
        if (yLabels.getLabelCount() > 0) {
            // The step here is exactly range divided by label count, not rounded to a tidy number
            // as the library does. For example, 0..7 with 6 labels gives a step of about 1.167 and
            // seven entries from 0 to 7, each with a long fraction.
            float step = (max - min) / yLabels.getLabelCount();
            float first = (float) Math.ceil(min / step) * step;
            for (int k = 0; k <= yLabels.getLabelCount(); k++) {
                if (first + k * step <= max + step / 1000) {
                    values.add(first + k * step);
                }
            }
        }
        float[] entries = new float[values.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = values.get(i);
        }
        yLabels.setEntries(entries);

        pad = 5 * dp;
        // The left offset is always sized to the text "-000", whatever the widest y label is, so
        // longer labels can run past the left edge of the view.
        offsetLeft = pad + (drawYLabels ? yLabelPaint.measureText("-000") + yLabelPaint.getTextSize() / 2 : 0);
        offsetTop = pad + (drawYLabels ? yLabelPaint.getTextSize() / 2 : 0);
        offsetBottom = pad + (drawXLabels ? xLabelPaint.getTextSize() + pad : 0);
        offsetRight = pad;
        transformer.set(offsetLeft, offsetTop, getWidth() - offsetRight - offsetLeft, getHeight() - offsetBottom - offsetTop,
                Math.max(1, currentData.getXValCount() - 1), min, max - min);
    }

    private void drawLines(float right, float bottom) {
        drawCanvas.save();
        drawCanvas.clipRect(offsetLeft, offsetTop, right, bottom);
        for (LineDataSet set : currentData.getDataSets()) {
            float[] pts = transformer.generateTransformedValues(set.getYVals(), phaseY);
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
                drawCanvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth());
            drawCanvas.drawPath(path, linePaint);
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getColor());
                for (int i = 0; i < pts.length; i += 2) {
                    drawCanvas.drawCircle(pts[i], pts[i + 1], set.getCircleSize(), fillPaint);
                }
            }
        }
        drawCanvas.restore();
    }

    /** Vertical grid: one line at every x label drawn. */
    protected void drawVerticalGrid() {
        if (!drawVerticalGrid || currentData == null) {
            return;
        }
        float[] pt = new float[2];
        for (int i = 0; i < currentData.getXValCount(); i += Math.max(1, xLabels.labelModulus)) {
            pt[0] = i;
            transformer.pointValuesToPixel(pt);
            if (pt[0] >= offsetLeft && pt[0] <= getWidth()) {
                drawCanvas.drawLine(pt[0], offsetTop, pt[0], getHeight() - offsetBottom, gridPaint);
            }
        }
    }

    /** Each point's value above it, in its set's colour. */
    protected void drawValues() {
        for (LineDataSet set : currentData.getDataSets()) {
            ArrayList<Entry> entries = set.getYVals();
            float[] positions = transformer.generateTransformedValues(entries, phaseY);
            float offset = set.isDrawCirclesEnabled() ? set.getCircleSize() * 1.75f : set.getCircleSize() * 0.875f;
            for (int i = 0; i < positions.length * phaseX; i += 2) {
                if (isOffContentRight(positions[i])) {
                    break;
                }
                if (isOffContentLeft(positions[i]) || isOffContentTop(positions[i + 1]) || isOffContentBottom(positions[i + 1])) {
                    continue;
                }
                valuePaint.setColor(set.getColor());
                // Values are always rounded to one decimal place here, so 3.14 prints as 3.1 and 2
                // prints as 2.0, whereas the library's chart applies its own configurable number
                // format.
                String value = String.valueOf(Math.round(entries.get(i / 2).getVal() * 10) / 10f);
                drawCanvas.drawText(drawUnitInChart ? value + unit : value, positions[i], positions[i + 1] - offset, valuePaint);
            }
        }
    }

    /** The y labels at the left of the content, positions holding x,y pairs. */
    protected void drawYLabels(float xPos, float[] positions, float offset) {
        for (int i = 0; i < yLabels.entryCount; i++) {
            drawCanvas.drawText(yLabels.getFormattedLabel(i), xPos, positions[i * 2 + 1] + offset, yLabelPaint);
        }
    }

    private void drawXLabels(float bottom) {
        ArrayList<String> labels = currentData.getXVals();
        float[] pt = new float[2];
        for (int i = 0; i < labels.size(); i += Math.max(1, xLabels.labelModulus)) {
            pt[0] = i;
            transformer.pointValuesToPixel(pt);
            String label = labels.get(i);
            if (xLabels.isAvoidFirstLastClipping()) {
                float half = xLabelPaint.measureText(label) / 2;
                pt[0] = Math.max(half, Math.min(getWidth() - half, pt[0]));
            }
            drawCanvas.drawText(label, pt[0], bottom + pad + xLabelPaint.getTextSize() * 0.8f, xLabelPaint);
        }
    }

    /** Whether x lies right of the content. */
    protected boolean isOffContentRight(float x) {
        return x > getWidth() - offsetRight;
    }

    /** Whether x lies left of the content. */
    protected boolean isOffContentLeft(float x) {
        return x < offsetLeft;
    }

    /** Whether y lies above the content. */
    protected boolean isOffContentTop(float y) {
        return y < offsetTop;
    }

    /** Whether y lies below the content. */
    protected boolean isOffContentBottom(float y) {
        return y > getHeight() - offsetBottom;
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
        public void pointValuesToPixel(float[] pts) {
            for (int i = 0; i + 1 < pts.length; i += 2) {
                pts[i] = left + pts[i] / xRange * width;
                pts[i + 1] = top + height - (pts[i + 1] - yMin) / yRange * height;
            }
        }

        /** The points' pixel x,y pairs, their values scaled by phaseY. */
        public float[] generateTransformedValues(ArrayList<?> entries, float phaseY) {
            float[] pts = new float[entries.size() * 2];
            for (int i = 0; i < entries.size(); i++) {
                Entry entry = (Entry) entries.get(i);
                pts[i * 2] = entry.getXIndex();
                pts[i * 2 + 1] = entry.getVal() * phaseY;
            }
            pointValuesToPixel(pts);
            return pts;
        }
    }
}
