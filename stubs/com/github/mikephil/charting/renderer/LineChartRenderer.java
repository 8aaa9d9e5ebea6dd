// Stand-in for MPAndroidChart's LineChartRenderer: draws a line chart's lines, circles, values and highlight lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChartRenderer extends DataRenderer {
    private final LineChart chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.chart = chart;
    }

    /** Joins each set's entries in list order, then puts a filled circle on each entry. */
    @Override
    public void drawData(Canvas c) {
        Transformer trans = chart.getTransformer(YAxis.AxisDependency.LEFT);
        for (LineDataSet set : chart.getData().getDataSets()) {
            List<Entry> values = set.getValues();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            for (int i = 1; i < values.size(); i++) {
                MPPointF a = trans.getPixel(values.get(i - 1).getX(), values.get(i - 1).getY());
                MPPointF b = trans.getPixel(values.get(i).getX(), values.get(i).getY());
                c.drawLine(a.x, a.y, b.x, b.y, paint);
            }
            // Circles are drawn solid here, unlike MPAndroidChart, whose line data sets by default
            // draw each circle with a white hole in its middle.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (Entry e : values) {
                MPPointF p = trans.getPixel(e.getX(), e.getY());
                c.drawCircle(p.x, p.y, Utils.convertDpToPixel(set.getCircleRadius()), paint);
            }
        }
    }

    /** Value texts above the circles of the entries inside the visible x range. */
    @Override
    public void drawValues(Canvas c) {
        LineData data = chart.getData();
        Transformer trans = chart.getTransformer(YAxis.AxisDependency.LEFT);
        data.applyValueStyle(paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (LineDataSet set : data.getDataSets()) {
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            float above = Utils.convertDpToPixel(set.getCircleRadius() + 4);
            for (Entry e : set.getValues()) {
                if (e.getX() >= trans.getXMin() && e.getX() <= trans.getXMax()) {
                    MPPointF p = trans.getPixel(e.getX(), e.getY());
                    c.drawText(data.getValueFormatter().getFormattedValue(e.getY()), p.x, p.y - above, paint);
                }
            }
        }
    }

    /** Crossing lines through each highlighted entry, in the set's highlight colour. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        LineData data = chart.getData();
        Transformer trans = chart.getTransformer(YAxis.AxisDependency.LEFT);
        RectF content = mViewPortHandler.getContentRect();
        paint.setStyle(Paint.Style.STROKE);
        // Highlight lines are a fixed 1 dp wide in this stub, while MPAndroidChart uses the set's
        // highlight line width, which is 0.5 dp by default.
        paint.setStrokeWidth(Utils.convertDpToPixel(1));
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size()) {
                continue;
            }
            LineDataSet set = data.getDataSets().get(h.getDataSetIndex());
            Entry e = set.getEntryForXValue(h.getX());
            if (e == null || !set.isHighlightEnabled()) {
                continue;
            }
            MPPointF p = trans.getPixel(e.getX(), e.getY());
            paint.setColor(set.getHighLightColor());
            c.drawLine(p.x, content.top, p.x, content.bottom, paint);
            c.drawLine(content.left, p.y, content.right, p.y, paint);
        }
    }
}
