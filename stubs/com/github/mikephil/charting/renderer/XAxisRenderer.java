// Stand-in for MPAndroidChart's XAxisRenderer: draws the x axis's grid lines, axis line and labels.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * On a horizontal chart the x axis runs up the left side, and its labels stand left of the content.
 */
public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        this.mViewPortHandler = viewPortHandler;
        this.mXAxis = xAxis;
        this.mTrans = trans;
        // Grid and axis lines get a fixed gray 1 px paint here, unlike MPAndroidChart, which takes
        // their colours and widths from the XAxis.
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(1f);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        for (float v : mXAxis.getEntries()) {
            MPPointF a = mTrans.getPixel(v, mTrans.getYMin());
            MPPointF b = mTrans.getPixel(v, mTrans.getYMax());
            c.drawLine(a.x, a.y, b.x, b.y, linePaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        RectF r = mViewPortHandler.getContentRect();
        if (mTrans.isHorizontal()) {
            c.drawLine(r.left, r.top, r.left, r.bottom, linePaint);
        } else {
            // Any position but BOTTOM draws at the top here, unlike MPAndroidChart, which draws
            // BOTH_SIDED at both edges and BOTTOM_INSIDE at the bottom.
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? r.bottom : r.top;
            c.drawLine(r.left, y, r.right, y, linePaint);
        }
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        mXAxis.applyTextStyle(mAxisLabelPaint);
        RectF r = mViewPortHandler.getContentRect();
        float gap = Utils.convertDpToPixel(4);
        float size = mAxisLabelPaint.getTextSize();
        for (float v : mXAxis.getEntries()) {
            MPPointF p = mTrans.getPixel(v, mTrans.getYMin());
            String label = mXAxis.getFormattedLabel(v);
            if (mTrans.isHorizontal()) {
                mAxisLabelPaint.setTextAlign(Paint.Align.RIGHT);
                drawLabel(c, label, r.left - gap, p.y + size / 2);
            } else {
                mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
                drawLabel(c, label, p.x, mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? r.bottom + gap + size : r.top - gap);
            }
        }
    }

    /** Draws one label with its baseline at y. */
    protected void drawLabel(Canvas c, String label, float x, float y) {
        c.drawText(label, x, y, mAxisLabelPaint);
    }
}
