/*
 * Holds one chart BarDataSet with its index, label and optional integer bounds. The get-prefixed
 * methods return the same values as the record's own accessors, for getter-style callers.
 */
package eu.soltavia.utils;

import com.github.mikephil.charting.data.BarDataSet;

public record ChartDataSetState(BarDataSet dataSet, int index, String label, Integer minValue,
                                Integer maxValue) {
    public BarDataSet getDataSet() { return dataSet; }

    public int getIndex() { return index; }

    public String getLabel() { return label; }

    public Integer getMinValue() { return minValue; }

    public Integer getMaxValue() { return maxValue; }
}
