// Stand-in for MPAndroidChart's AxisBase: an axis's range, label positions, formatter and what of it is drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() { };

    private ValueFormatter valueFormatter;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private int labelCount = 6;
    private Float customMinimum;
    private Float customMaximum;
    /** Space added below and above the data range, in percent of it, where no limit is set. */
    protected float spaceBottom;
    protected float spaceTop;
    private float minimum;
    private float maximum;
    private float[] entries = new float[0];

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return (valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER).getAxisLabel(value, this);
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Labels are never closer than this; setting it turns the rule on. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    /** About how many labels the visible range gets. */
    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public void setAxisMinimum(float min) {
        this.customMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customMaximum = max;
    }

    /** Sets the axis range from the data range, keeping any limit set on the axis. */
    public void calculate(float dataMin, float dataMax) {
        float range = dataMax - dataMin;
        minimum = customMinimum != null ? customMinimum : dataMin - range * spaceBottom / 100f;
        maximum = customMaximum != null ? customMaximum : dataMax + range * spaceTop / 100f;
        if (maximum - minimum == 0) {
            maximum += 1;
            minimum -= 1;
        }
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    /**
     * Puts the labels of the visible range from..to at whole multiples of an interval: the range over the label count,
     * rounded to one significant digit, and no less than the granularity where that is on. 0..6 with 6 labels gives
     * 0, 1, ..., 6.
     */
    public void computeEntries(float from, float to) {
        double range = to - from;
        if (labelCount <= 0 || !(range > 0)) {
            entries = new float[0];
            return;
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double interval = Math.round(raw / magnitude) * magnitude;
        if (granularityEnabled && interval < granularity) {
            interval = granularity;
        }
        double first = Math.ceil(from / interval) * interval;
        int count = Math.max(0, (int) Math.floor((to - first) / interval + 1e-6) + 1);
        entries = new float[count];
        for (int i = 0; i < count; i++) {
            entries[i] = (float) (first + i * interval);
        }
    }

    public float[] getEntries() {
        return entries;
    }
}
