// Stand-in for the chart library's data point (short name of Entry): a value at an x index, with data attached.
package com.github.mikephil.charting.data;

public class l {

    private final float val;
    private final int xIndex;
    private final Object data;

    public l(float val, int xIndex) {
        this(val, xIndex, null);
    }

    public l(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    /** The value. */
    public float d() {
        return val;
    }

    /** The data attached to the point. */
    public Object k() {
        return data;
    }

    public int getXIndex() {
        return xIndex;
    }
}
