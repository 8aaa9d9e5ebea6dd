// Stand-in for MPAndroidChart's Chart (with BarLineChartBase folded in): a view holding its data and drawing axes, grid, limit lines, data, legend and marker on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * All data sets are plotted on one y range: the left axis's where it is enabled, else the right axis's. The visible
 * window is the full axis range, narrowed by pinch zoom and by setVisibleXRange, and moved by drags and moveViewTo.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /** The paint of the no-data text. */
    public static final int PAINT_INFO = 7;

    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String noDataText = "No chart data available.";
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final ChartAnimator animator = new ChartAnimator();
    private final Transformer transformer;
    private final ChartTouchListener touchListener;
    private XAxisRenderer xAxisRenderer;
    private DataRenderer renderer;
    protected T data;
    private Highlight[] highlights;
    private MarkerView marker;
    private boolean drawMarkers = true;
    private boolean touchEnabled = true;
    private boolean highlightPerTap = true;
    private boolean highlightPerDrag = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean autoScaleMinMax;
    private float extraBottomOffset;
    private OnChartValueSelectedListener selectionListener;
    private OnChartGestureListener gestureListener;
    private float visibleXRangeMin = 0;
    private float visibleXRangeMax = Float.MAX_VALUE;
    /** Zoom factors and the lower left corner of the visible window, in values. */
    private float zoomX = 1;
    private float zoomY = 1;
    private float viewX;
    private float viewY;

    protected Chart(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        transformer = new Transformer(viewPortHandler, horizontal);
        xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, transformer);
        touchListener = new ChartTouchListener(this);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(Utils.convertDpToPixel(12));
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setRenderer(DataRenderer renderer) {
        this.renderer = renderer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        this.xAxisRenderer = renderer;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * The axis argument is ignored and the one shared transformer comes back, whereas the library
     * keeps a separate transformer for the left and the right axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return transformer;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Only the info paint is returned here; the library's Chart also returns its description paint
     * for its own description constant, where this stub gives null.
     */
    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    /** Extra space under the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setDrawMarkers(boolean enabled) {
        this.drawMarkers = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTap = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTap;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDrag = enabled;
    }

    public boolean isHighlightPerDragEnabled() {
        return highlightPerDrag;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return scaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    /** When on, the y range follows the entries in the visible x range instead of all of them. */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        this.autoScaleMinMax = enabled;
    }

    /** The visible x range is kept between min and max (and within the axis range). */
    public void setVisibleXRange(float min, float max) {
        this.visibleXRangeMin = min;
        this.visibleXRangeMax = max;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        this.gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    /** Moves the left edge of the visible window to xValue and centres it on yValue, over the given time. */
    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        // The y part of the move jumps at once and only x is animated, while the library's
        // animated move slides both x and y over the duration.
        viewY = yValue - (transformer.getYMax() - transformer.getYMin()) / 2;
        animator.animate(viewX, xValue, duration, a -> {
            viewX = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    /** Highlights the entry of the given data set nearest to x and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        Entry e = data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSets().size()
                ? data.getDataSets().get(dataSetIndex).getEntryForXValue(x) : null;
        select(e == null ? null : new Highlight(x, dataSetIndex), e);
    }

    /** Sets the highlights without telling the listener; null clears them. */
    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    /**
     * Highlights the entry whose x is nearest to the touched point, over all data sets, and tells the listener. With
     * toggle, touching the one highlighted entry clears the highlight instead.
     */
    public void highlightTouch(float px, float py, boolean toggle) {
        if (data == null) {
            return;
        }
        float x = transformer.getValues(px, py).x;
        List<? extends DataSet<? extends Entry>> sets = data.getDataSets();
        Highlight best = null;
        Entry bestEntry = null;
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXValue(x);
            if (e != null && (bestEntry == null || Math.abs(e.getX() - x) < Math.abs(bestEntry.getX() - x))) {
                best = new Highlight(e.getX(), i);
                bestEntry = e;
            }
        }
        boolean same = best != null && highlights != null && highlights.length == 1
                && highlights[0].getX() == best.getX() && highlights[0].getDataSetIndex() == best.getDataSetIndex();
        if (same && !toggle) {
            return;
        }
        select(same ? null : best, bestEntry);
    }

    private void select(Highlight h, Entry e) {
        highlights = h == null ? null : new Highlight[] {h};
        if (selectionListener != null) {
            if (h == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    /** Whether a drag can move the visible window. */
    public boolean canTranslate() {
        return transformer.getXMax() - transformer.getXMin() < xAxis.getAxisMaximum() - xAxis.getAxisMinimum()
                || zoomY > 1;
    }

    /** Moves the visible window by a drag of the given pixels (the finger's way back). */
    public void translate(float dxPixels, float dyPixels) {
        MPPointF from = transformer.getValues(0, 0);
        MPPointF to = transformer.getValues(dxPixels, dyPixels);
        viewX += to.x - from.x;
        viewY += to.y - from.y;
        invalidate();
    }

    /** Zooms the enabled directions by factor, keeping the values under the focus point in place. */
    public void zoom(float factor, float focusX, float focusY) {
        MPPointF focus = transformer.getValues(focusX, focusY);
        if (scaleXEnabled) {
            float zoomed = Math.max(1, zoomX * factor);
            viewX = focus.x - (focus.x - viewX) * zoomX / zoomed;
            zoomX = zoomed;
        }
        if (scaleYEnabled) {
            float zoomed = Math.max(1, zoomY * factor);
            viewY = focus.y - (focus.y - viewY) * zoomY / zoomed;
            zoomY = zoomed;
        }
        invalidate();
    }

    /** Extra x range on each side of the data. */
    protected float xPadding() {
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return touchEnabled && data != null && touchListener.onTouch(this, event);
    }

    /**
     * Unlike the library, the description is never drawn here, and y limit lines always go under
     * the data, whereas the library by default draws them over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!prepare()) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        xAxisRenderer.renderGridLines(canvas);
        drawYGridAndLimits(canvas, axisLeft);
        drawYGridAndLimits(canvas, axisRight);
        int saved = canvas.save();
        canvas.clipRect(viewPortHandler.getContentRect());
        renderer.drawData(canvas);
        if (highlights != null) {
            renderer.drawHighlighted(canvas, highlights);
        }
        canvas.restoreToCount(saved);
        xAxisRenderer.renderAxisLine(canvas);
        xAxisRenderer.renderAxisLabels(canvas);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        renderer.drawValues(canvas);
        drawLegend(canvas);
        drawMarkers(canvas);
    }

    /** Works out the axis ranges, the visible window, the labels and the content area; false without data. */
    private boolean prepare() {
        if (data == null) {
            return false;
        }
        xAxis.calculate(data.getXMin() - xPadding(), data.getXMax() + xPadding());
        float fullX = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float visibleX = Math.min(fullX, Math.max(visibleXRangeMin, Math.min(visibleXRangeMax, fullX / zoomX)));
        viewX = Math.max(xAxis.getAxisMinimum(), Math.min(viewX, xAxis.getAxisMaximum() - visibleX));

        float[] yData = autoScaleMinMax ? data.getYRange(viewX, viewX + visibleX)
                : data.getYRange(-Float.MAX_VALUE, Float.MAX_VALUE);
        YAxis yAxis = axisLeft.isEnabled() ? axisLeft : axisRight;
        yAxis.calculate(yData[0], yData[1]);
        float visibleY = (yAxis.getAxisMaximum() - yAxis.getAxisMinimum()) / zoomY;
        viewY = Math.max(yAxis.getAxisMinimum(), Math.min(viewY, yAxis.getAxisMaximum() - visibleY));

        xAxis.computeEntries(viewX, viewX + visibleX);
        axisLeft.computeEntries(viewY, viewY + visibleY);
        axisRight.computeEntries(viewY, viewY + visibleY);
        computeOffsets();
        transformer.prepare(viewX, visibleX, viewY, visibleY);
        return true;
    }

    /** Leaves room around the content for the labels that are drawn, the legend and the extra bottom offset. */
    private void computeOffsets() {
        float pad = Utils.convertDpToPixel(5);
        float left = pad;
        float top = pad;
        float right = pad;
        float bottom = pad + Utils.convertDpToPixel(extraBottomOffset);
        if (transformer.isHorizontal()) {
            top += labelSpace(axisLeft, false);
            bottom += labelSpace(axisRight, false);
            left += labelSpace(xAxis, true);
        } else {
            left += labelSpace(axisLeft, true);
            right += labelSpace(axisRight, true);
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelSpace(xAxis, false);
            } else {
                top += labelSpace(xAxis, false);
            }
        }
        if (legend.isEnabled()) {
            legend.applyTextStyle(textPaint);
            bottom += textPaint.getFontSpacing() + pad;
        }
        viewPortHandler.setContentRect(left, top, getWidth() - right, getHeight() - bottom);
    }

    /** The width of the widest label, or the height of a label line, where the axis draws labels. */
    private float labelSpace(AxisBase axis, boolean width) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        axis.applyTextStyle(textPaint);
        float space = textPaint.getFontSpacing();
        if (width) {
            space = 0;
            for (float v : axis.getEntries()) {
                space = Math.max(space, textPaint.measureText(axis.getFormattedLabel(v)));
            }
        }
        return space + Utils.convertDpToPixel(4);
    }

    private void drawYGridAndLimits(Canvas c, YAxis axis) {
        if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
            linePaint.setColor(Color.LTGRAY);
            linePaint.setStrokeWidth(1f);
            linePaint.setPathEffect(null);
            for (float v : axis.getEntries()) {
                drawAcross(c, v);
            }
        }
        // Only the line is drawn; the library also draws a limit line's label text where one is
        // set.
        for (LimitLine line : axis.getLimitLines()) {
            linePaint.setColor(line.getLineColor());
            linePaint.setStrokeWidth(Utils.convertDpToPixel(line.getLineWidth()));
            linePaint.setPathEffect(line.getDashPathEffect());
            drawAcross(c, line.getLimit());
        }
    }

    /** A line across the content at the y value. */
    private void drawAcross(Canvas c, float y) {
        MPPointF a = transformer.getPixel(transformer.getXMin(), y);
        MPPointF b = transformer.getPixel(transformer.getXMax(), y);
        Path path = new Path();
        path.moveTo(a.x, a.y);
        path.lineTo(b.x, b.y);
        c.drawPath(path, linePaint);
    }

    /** The axis line along the content's edge and the labels beyond it: left and right, or top and bottom sideways. */
    private void drawYAxis(Canvas c, YAxis axis, boolean isLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF r = viewPortHandler.getContentRect();
        boolean horizontal = transformer.isHorizontal();
        if (axis.isDrawAxisLineEnabled()) {
            linePaint.setColor(Color.GRAY);
            linePaint.setStrokeWidth(1f);
            linePaint.setPathEffect(null);
            if (horizontal) {
                float y = isLeft ? r.top : r.bottom;
                c.drawLine(r.left, y, r.right, y, linePaint);
            } else {
                float x = isLeft ? r.left : r.right;
                c.drawLine(x, r.top, x, r.bottom, linePaint);
            }
        }
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        axis.applyTextStyle(textPaint);
        float gap = Utils.convertDpToPixel(4);
        float size = textPaint.getTextSize();
        for (float v : axis.getEntries()) {
            MPPointF p = transformer.getPixel(transformer.getXMin(), v);
            String label = axis.getFormattedLabel(v);
            if (horizontal) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(label, p.x, isLeft ? r.top - gap : r.bottom + gap + size, textPaint);
            } else {
                textPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                c.drawText(label, isLeft ? r.left - gap : r.right + gap, p.y + size / 2, textPaint);
            }
        }
    }

    /** A colour box and the label of each labelled data set, in a row at the bottom. */
    private void drawLegend(Canvas c) {
        if (!legend.isEnabled()) {
            return;
        }
        legend.applyTextStyle(textPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        Paint boxPaint = new Paint();
        float size = textPaint.getTextSize();
        float gap = Utils.convertDpToPixel(5);
        float x = viewPortHandler.getContentRect().left;
        float y = getHeight() - gap;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            if (set.getLabel() == null) {
                continue;
            }
            boxPaint.setColor(set.getColor(0));
            c.drawRect(x, y - size, x + size, y, boxPaint);
            x += size + gap;
            c.drawText(set.getLabel(), x, y, textPaint);
            x += textPaint.measureText(set.getLabel()) + 2 * gap;
        }
    }

    /** The marker at each highlighted entry inside the visible x range. */
    private void drawMarkers(Canvas c) {
        if (marker == null || !drawMarkers || highlights == null) {
            return;
        }
        for (Highlight h : highlights) {
            if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= data.getDataSets().size()) {
                continue;
            }
            Entry e = data.getDataSets().get(h.getDataSetIndex()).getEntryForXValue(h.getX());
            if (e != null && e.getX() >= transformer.getXMin() && e.getX() <= transformer.getXMax()) {
                MPPointF p = transformer.getPixel(e.getX(), e.getY());
                marker.draw(c, p.x, p.y);
            }
        }
    }
}
