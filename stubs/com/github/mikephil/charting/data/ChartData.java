// Stand-in for MPAndroidChart's ChartData: a chart's data sets, their value ranges and the style of value texts.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() { };

    private final List<T> dataSets = new ArrayList<>();
    private ValueFormatter valueFormatter;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private Typeface valueTypeface;

    @SafeVarargs
    protected ChartData(T... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    /**
     * A null set is added here as it is, unlike MPAndroidChart, which ignores a null set.
     */
    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : dataSets) {
            for (Entry e : set.getValues()) {
                min = Math.min(min, e.getX());
            }
        }
        // With no entries this and getXMax give 0 here, unlike MPAndroidChart, where the minimum
        // and maximum stay at Float.MAX_VALUE and -Float.MAX_VALUE.
        return min == Float.MAX_VALUE ? 0 : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) {
            for (Entry e : set.getValues()) {
                max = Math.max(max, e.getX());
            }
        }
        return max == -Float.MAX_VALUE ? 0 : max;
    }

    public float getYMax() {
        return getYRange(-Float.MAX_VALUE, Float.MAX_VALUE)[1];
    }

    /** {min, max} of the y values of the entries with x in fromX..toX; {0, 0} when there are none. */
    public float[] getYRange(float fromX, float toX) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (T set : dataSets) {
            for (Entry e : set.getValues()) {
                if (e.getX() >= fromX && e.getX() <= toX) {
                    min = Math.min(min, e.getY());
                    max = Math.max(max, e.getY());
                }
            }
        }
        return min > max ? new float[] {0, 0} : new float[] {min, max};
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : DEFAULT_FORMATTER;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    /** The size is in dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setValueTypeface(Typeface typeface) {
        this.valueTypeface = typeface;
    }

    public void applyValueStyle(Paint paint) {
        paint.setColor(valueTextColor);
        paint.setTextSize(Utils.convertDpToPixel(valueTextSize));
        paint.setTypeface(valueTypeface);
    }
}
