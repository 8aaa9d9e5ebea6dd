package eu.soltavia.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.renderer.HorizontalBarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each bar of a horizontal bar chart with rounded ends: the corner radius is half the bar's smaller side.
 */
public class HorizontalRoundedBarChartRenderer extends HorizontalBarChartRenderer {
    public HorizontalRoundedBarChartRenderer(HorizontalBarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    @Override
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        float radius = Math.min(bar.width(), bar.height()) / 2;
        c.drawRoundRect(bar, radius, radius, paint);
    }
}
