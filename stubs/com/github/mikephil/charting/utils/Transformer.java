// Stand-in for MPAndroidChart's Transformer: maps values of the visible window to pixels of the content area and back.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * x grows to the right and y upwards; a horizontal chart turns this a quarter: x upwards, y to the right.
 */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private final boolean horizontal;
    private float xMin;
    private float xRange = 1;
    private float yMin;
    private float yRange = 1;

    public Transformer(ViewPortHandler viewPortHandler, boolean horizontal) {
        this.viewPortHandler = viewPortHandler;
        this.horizontal = horizontal;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /** Sets the visible window: x from xMin over xRange, y from yMin over yRange. */
    public void prepare(float xMin, float xRange, float yMin, float yRange) {
        this.xMin = xMin;
        this.xRange = xRange;
        this.yMin = yMin;
        this.yRange = yRange;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMin + xRange;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMin + yRange;
    }

    public MPPointF getPixel(float x, float y) {
        RectF r = viewPortHandler.getContentRect();
        float fx = (x - xMin) / xRange;
        float fy = (y - yMin) / yRange;
        return horizontal ? new MPPointF(r.left + fy * r.width(), r.bottom - fx * r.height())
                : new MPPointF(r.left + fx * r.width(), r.bottom - fy * r.height());
    }

    /** The values (x, y) under a pixel. */
    public MPPointF getValues(float px, float py) {
        RectF r = viewPortHandler.getContentRect();
        float fx = horizontal ? (r.bottom - py) / r.height() : (px - r.left) / r.width();
        float fy = horizontal ? (px - r.left) / r.width() : (r.bottom - py) / r.height();
        return new MPPointF(xMin + fx * xRange, yMin + fy * yRange);
    }

    /** The pixel rectangle of the value rectangle x0..x1 by y0..y1. */
    public RectF getRect(float x0, float x1, float y0, float y1) {
        MPPointF a = getPixel(x0, y0);
        MPPointF b = getPixel(x1, y1);
        return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }
}
