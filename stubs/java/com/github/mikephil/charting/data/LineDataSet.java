// Stand-in for the chart library's LineDataSet: points and how their line is drawn.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet {

    private final ArrayList<Entry> entries;
    private int color = 0xFF8CEAFF;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private float circleSize = 4f;
    private boolean drawFilled;
    private int fillColor = 0xFF8CEAFF;
    private int fillAlpha = 85;

    /** The label names the set in a legend, which the stand-in chart does not draw. */
    public LineDataSet(ArrayList<Entry> entries, String label) {
        // The label is dropped in this stub, unlike the chart library, which keeps it for
        // getLabel.
        this.entries = entries;
    }

    /** Whether the area under the line is filled. */
    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /** Whether a circle marks each point. */
    public void setDrawCircles(boolean circles) {
        drawCircles = circles;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** The line colour. */
    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /** The number of points. */
    public int getEntryCount() {
        return entries.size();
    }

    /** The circle radius. */
    public float getCircleSize() {
        return circleSize;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public ArrayList<Entry> getYVals() {
        return entries;
    }

    /** The line colour, also used for the values. */
    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }
}
