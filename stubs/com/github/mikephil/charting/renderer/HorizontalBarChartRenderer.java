// Stand-in for MPAndroidChart's HorizontalBarChartRenderer: the bar renderer of a horizontal bar chart.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The chart's transformer already lays bars sideways; only the value texts move, to the right of the bar ends.
 */
public class HorizontalBarChartRenderer extends BarChartRenderer {
    public HorizontalBarChartRenderer(HorizontalBarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawValue(Canvas c, String text, float x, float y) {
        mValuePaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(text, x + Utils.convertDpToPixel(4), y + mValuePaint.getTextSize() / 2, mValuePaint);
    }
}
