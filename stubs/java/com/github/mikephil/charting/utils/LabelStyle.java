// Stand-in for the chart library's shared label settings: typeface, colour and text size.
package com.github.mikephil.charting.utils;

import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class LabelStyle {

    private Typeface typeface;
    private int textColor = 0xFF000000;
    private float textSize = 10f;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /** The text size in dp. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void applyTo(Paint paint, float density) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setColor(textColor);
        paint.setTextSize(textSize * density);
    }
}
