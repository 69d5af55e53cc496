// Stand-in for the chart library's XLabels: which x labels are drawn, and their style.
package com.github.mikephil.charting.utils;

public class XLabels extends LabelStyle {

    /** Only every labelModulus-th x label (and vertical grid line) is drawn. */
    public int labelModulus = 1;
    private boolean avoidFirstLastClipping;

    public enum XLabelPosition { BOTTOM }

    /** Keeps the first and last labels inside the chart. */
    public void setAvoidFirstLastClipping(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    public boolean isAvoidFirstLastClipping() {
        return avoidFirstLastClipping;
    }

    /** Labels are drawn at the bottom, the only position there is. */
    public void setPosition(XLabelPosition position) {
    }
}
