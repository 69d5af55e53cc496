// Stand-in for the chart library's LineDataSet, the full name of the data set n.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class LineDataSet extends n {

    public LineDataSet(ArrayList<Entry> entries, String label) {
        super(new ArrayList<l>(entries), label);
    }
}
