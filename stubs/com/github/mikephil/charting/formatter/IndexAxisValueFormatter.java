// Stand-in for MPAndroidChart's IndexAxisValueFormatter: axis labels by index, which the app always gives itself.
package com.github.mikephil.charting.formatter;

/**
 * The app passes no label list and overrides getAxisLabel each time, so nothing is added here.
 */
public class IndexAxisValueFormatter extends ValueFormatter {
}
