// Stand-in for MPAndroidChart's BarChart: a chart of vertical bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.renderer.BarChartRenderer;

public class BarChart extends Chart<BarData> {
    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    protected BarChart(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs, horizontal);
        setRenderer(new BarChartRenderer(this, getAnimator(), getViewPortHandler()));
    }

    /** When on, the x range reaches half a bar width past the outer bars, so they are not cut. */
    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
    }

    @Override
    protected float xPadding() {
        return fitBars ? data.getBarWidth() / 2 : 0;
    }
}
