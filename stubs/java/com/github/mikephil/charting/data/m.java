// Stand-in for the chart library's line data (short name of LineData): the x labels and the data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class m {

    private final ArrayList<String> xVals;
    private final ArrayList<n> dataSets;

    public m(ArrayList<String> xVals, ArrayList<n> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    public ArrayList<n> l() {
        return dataSets;
    }

    /** The number of data sets. */
    public int e() {
        return dataSets.size();
    }

    /** The number of x labels, which is the x axis' length. */
    public int m() {
        return xVals.size();
    }

    public ArrayList<String> getXVals() {
        return xVals;
    }
}
