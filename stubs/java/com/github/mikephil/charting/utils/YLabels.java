// Stand-in for the chart library's YLabels: the y axis' label count, values and style.
package com.github.mikephil.charting.utils;

public class YLabels extends LabelStyle {

    /** The number of label values in use; set with the values by the chart. */
    public int entryCount;
    private float[] entries = new float[0];
    private int labelCount = 6;

    /** The number of steps the y axis is divided into. */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setEntries(float[] entries) {
        this.entries = entries;
        entryCount = entries.length;
    }

    public float getEntry(int index) {
        return entries[index];
    }

    /** The label of value index, a whole number. */
    public String getFormattedLabel(int index) {
        return String.valueOf(Math.round(entries[index]));
    }

    /** Whether the unit is written after each label: no unit is set in this stand-in. */
    public boolean isDrawUnitsInLabelEnabled() {
        return false;
    }

    /** Whether the top value gets a label: always. */
    public boolean isDrawTopYLabelEntryEnabled() {
        return true;
    }
}
