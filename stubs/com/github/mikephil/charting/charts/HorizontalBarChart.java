// Stand-in for MPAndroidChart's HorizontalBarChart: a bar chart turned sideways, x upwards and y to the right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;

public class HorizontalBarChart extends BarChart {
    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs, true);
        setRenderer(new HorizontalBarChartRenderer(this, getAnimator(), getViewPortHandler()));
    }
}
