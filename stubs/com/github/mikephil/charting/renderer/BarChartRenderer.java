// Stand-in for MPAndroidChart's BarChartRenderer: draws a bar chart's bars, stack segments, values, icons and highlights.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends DataRenderer {
    protected final BarChart mChart;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
    }

    /**
     * Each bar spans its x plus and minus half the bar width, from 0 to y. A stacked bar draws its segments one above
     * the other; colours are taken in turn by segment over the whole set.
     */
    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getData();
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        float half = data.getBarWidth() / 2;
        for (BarDataSet set : data.getDataSets()) {
            int segment = 0;
            for (BarEntry e : set.getValues()) {
                float[] stack = e.getYVals() != null ? e.getYVals() : new float[] {e.getY()};
                float base = 0;
                for (float v : stack) {
                    barPaint.setColor(set.getColor(segment++));
                    drawBar(c, trans.getRect(e.getX() - half, e.getX() + half, base, base + v), barPaint);
                    base += v;
                }
            }
        }
    }

    /** Draws one bar or stack segment; subclasses give it another shape. */
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        c.drawRect(bar, paint);
    }

    /** Value texts and entry icons, for the entries inside the visible x range. */
    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getData();
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        data.applyValueStyle(mValuePaint);
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                if (e.getX() < trans.getXMin() || e.getX() > trans.getXMax()) {
                    continue;
                }
                MPPointF p = trans.getPixel(e.getX(), e.getY());
                if (set.isDrawValuesEnabled()) {
                    drawValue(c, data.getValueFormatter().getFormattedValue(e.getY()), p.x, p.y);
                }
                Drawable icon = e.getIcon();
                if (icon != null) {
                    int x = (int) (p.x + Utils.convertDpToPixel(set.getIconsOffset().x));
                    int y = (int) (p.y + Utils.convertDpToPixel(set.getIconsOffset().y));
                    int w = icon.getIntrinsicWidth() / 2;
                    int h = icon.getIntrinsicHeight() / 2;
                    icon.setBounds(x - w, y - h, x + w, y + h);
                    icon.draw(c);
                }
            }
        }
    }

    /** Draws a value text for the bar end at (x, y): centred above it. */
    protected void drawValue(Canvas c, String text, float x, float y) {
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, x, y - Utils.convertDpToPixel(4), mValuePaint);
    }

    /** Paints each highlighted bar over in the set's highlight colour and opacity. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        BarData data = mChart.getData();
        Transformer trans = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        float half = data.getBarWidth() / 2;
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size()) {
                continue;
            }
            BarDataSet set = data.getDataSets().get(h.getDataSetIndex());
            BarEntry e = set.getEntryForXValue(h.getX());
            if (e == null || !set.isHighlightEnabled()) {
                continue;
            }
            barPaint.setColor(set.getHighLightColor());
            barPaint.setAlpha(set.getHighLightAlpha());
            drawBar(c, trans.getRect(e.getX() - half, e.getX() + half, 0, e.getY()), barPaint);
        }
    }
}
