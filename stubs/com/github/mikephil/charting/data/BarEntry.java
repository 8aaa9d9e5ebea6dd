// Stand-in for MPAndroidChart's BarEntry: one bar, or a stack of segments whose y is their sum.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        this(x, y, null);
    }

    public BarEntry(float x, float y, Drawable icon) {
        super(x, y, icon);
        this.yVals = null;
    }

    /** A stacked bar: the segments lie one above the other, from the first. */
    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }

    /** The stack segments, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }
}
