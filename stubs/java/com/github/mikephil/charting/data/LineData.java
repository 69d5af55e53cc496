// Stand-in for the chart library's LineData: the x labels and the data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData {

    private final ArrayList<String> xVals;
    private final ArrayList<LineDataSet> dataSets;

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public ArrayList<LineDataSet> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The number of x labels, which is the x axis' length. */
    public int getXValCount() {
        return xVals.size();
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }
}
