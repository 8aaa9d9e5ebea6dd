/*
 * Labels chart values as whole numbers by casting the float to int, which truncates toward zero,
 * so 3.9 is shown as "3".
 */
package eu.soltavia.activities;

import com.github.mikephil.charting.formatter.ValueFormatter;

class IntValueFormatter extends ValueFormatter {
    final StatisticsActivity activity;

    IntValueFormatter(StatisticsActivity activity) { this.activity = activity; }

    @Override
    public String getFormattedValue(float value) {
        return Integer.toString((int)value);
    }
}
