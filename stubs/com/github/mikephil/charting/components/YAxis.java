// Stand-in for MPAndroidChart's YAxis: a left or right axis of entry y values, with its limit lines.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    /** The axis a chart's values are drawn against; the stand-in plots every data set on one y range. */
    public enum AxisDependency { LEFT }

    private final List<LimitLine> limitLines = new ArrayList<>();

    public YAxis() {
        spaceBottom = 10f;
        spaceTop = 10f;
    }

    /** Percent of the data range left free below it, where no minimum is set. */
    public void setSpaceBottom(float percent) {
        this.spaceBottom = percent;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
