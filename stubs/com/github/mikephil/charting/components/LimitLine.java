// Stand-in for MPAndroidChart's LimitLine: a line across the chart at one axis value.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.utils.Utils;

public class LimitLine {
    private final float limit;
    private float lineWidth = 2f;
    private int lineColor = Color.RED;
    private DashPathEffect dashPathEffect;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    /** The width is in dp. */
    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    /** Dashes and gaps of the given lengths in dp, the pattern shifted by phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dashPathEffect = new DashPathEffect(new float[] {Utils.convertDpToPixel(lineLength),
                Utils.convertDpToPixel(spaceLength)}, Utils.convertDpToPixel(phase));
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }
}
