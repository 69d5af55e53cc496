// Stand-in for the chart library's Entry, the full name of the data point l.
package com.github.mikephil.charting.data;

public class Entry extends l {

    public Entry(float val, int xIndex, Object data) {
        super(val, xIndex, data);
    }
}
