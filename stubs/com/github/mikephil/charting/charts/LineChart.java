// Stand-in for MPAndroidChart's LineChart: a chart of lines through the entries.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.renderer.LineChartRenderer;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs, false);
        setRenderer(new LineChartRenderer(this, getAnimator(), getViewPortHandler()));
    }
}
