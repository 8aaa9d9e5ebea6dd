/*
 * Replaces only the library's per-bar drawing step with a rounded rectangle. Bar positions and
 * sizes still come from the base bar renderer.
 */
package eu.soltavia.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar with rounded ends: the corner radius is half the bar's smaller side.
 */
public class RoundedBarChartRenderer extends BarChartRenderer {
    public RoundedBarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        // A bar 20 px wide and 300 px tall gets radius 10, so both short ends become full
        // semicircles. A bar wider than it is tall is rounded by half its height instead.
        float radius = Math.min(bar.width(), bar.height()) / 2;
        c.drawRoundRect(bar, radius, radius, paint);
    }
}
