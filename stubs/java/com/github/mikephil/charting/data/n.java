// Stand-in for the chart library's line data set (short name of LineDataSet): points and how their line is drawn.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class n {

    private final ArrayList<l> entries;
    private int color = 0xFF8CEAFF;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private float circleSize = 4f;
    private boolean drawFilled;
    private int fillColor = 0xFF8CEAFF;
    private int fillAlpha = 85;

    /** The label names the set in a legend, which the stand-in chart does not draw. */
    public n(ArrayList<l> entries, String label) {
        this.entries = entries;
    }

    /** Whether the area under the line is filled. */
    public void c(boolean filled) {
        drawFilled = filled;
    }

    /** Whether a circle marks each point. */
    public void a(boolean circles) {
        drawCircles = circles;
    }

    public void c(float width) {
        lineWidth = width;
    }

    /** The line colour. */
    public void j(int color) {
        this.color = color;
    }

    public void l(int fillColor) {
        this.fillColor = fillColor;
    }

    public void m(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /** The number of points. */
    public int k() {
        return entries.size();
    }

    /** The circle radius. */
    public float d() {
        return circleSize;
    }

    public boolean h() {
        return drawCircles;
    }

    public ArrayList<l> l() {
        return entries;
    }

    /** The line colour, also used for the values. */
    public int s() {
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
