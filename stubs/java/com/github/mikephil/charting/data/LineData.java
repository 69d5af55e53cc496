// Stand-in for the chart library's LineData, the full name of the line data m.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineData extends m {

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        super(xVals, new ArrayList<n>(dataSets));
    }
}
