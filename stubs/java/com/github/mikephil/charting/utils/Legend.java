// Stand-in for the chart library's Legend: keeps its typeface (the stand-in chart draws no legend).
package com.github.mikephil.charting.utils;

public class Legend extends LabelStyle {
}
