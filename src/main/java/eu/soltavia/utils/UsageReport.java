/*
 * Holds seven final values describing usage over a period, with equality, hash code and toString
 * all built from toValueArray in one fixed field order. The two Calendar fields are stored and
 * returned by reference, so a caller that changes one alters this report's equality and hash code.
 * Calendar.equals compares the time in millis and also the calendar's settings, such as its time
 * zone.
 */
package eu.soltavia.utils;

import java.util.Arrays;
import java.util.Calendar;

public final class UsageReport extends records.ValueBase {


    private final int usageCount;

    private final int threadId;

    private final double averageUsage;

    private final int totalDays;
    private final int daysLeft;

    private final Calendar startDate;

    private final Calendar endDate;

    /**
     * Both calendars are kept as the exact objects passed in; no copy is made.
     */
    public UsageReport(int usageCount, int threadId, double averageUsage, int totalDays, int daysLeft, Calendar startDate, Calendar endDate) {
        super();

        this.usageCount = usageCount;
        this.threadId = threadId;
        this.averageUsage = averageUsage;
        this.totalDays = totalDays;
        this.daysLeft = daysLeft;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    private boolean equalsImpl(Object other) {
        if (other == null) return false;
        Class thisClass = this.getClass();
        Class otherClass = other.getClass();
        if (thisClass != otherClass) return false;

        UsageReport otherTyped = (UsageReport) other;
        return Arrays.equals(this.toValueArray(), otherTyped.toValueArray());
    }

    private Object[] toValueArray() {
        // The slot order is shared by equals, hashCode and toString; the name string in toString
        // has seven entries to match.
        Object[] valueArray = new Object[7];
        valueArray[0] = this.usageCount;
        valueArray[1] = this.threadId;
        // Boxed as a Double, so Arrays.equals treats NaN as equal to NaN and 0.0 as different from
        // -0.0.
        valueArray[2] = this.averageUsage;
        valueArray[3] = this.totalDays;
        valueArray[4] = this.daysLeft;
        valueArray[5] = this.startDate;
        valueArray[6] = this.endDate;
        return valueArray;
    }


    public int getUsageCount() {
        return this.usageCount;
    }


    public double getAverageUsage() {
        return this.averageUsage;
    }


    public Calendar getStartDate() {
        return this.startDate;
    }

    @Override
    public final boolean equals(final Object other) {
        return this.equalsImpl(other);
    }


    public int getDaysLeft() {
        return this.daysLeft;
    }


    public Calendar getEndDate() {
        return this.endDate;
    }


    public int getTotalDays() {
        return this.totalDays;
    }

    @Override
    public final int hashCode() {
        // Uses the same array as equals, so equal reports hash alike as long as their calendars
        // are not changed.
        return HashHelper.hashKey(UsageReport.class, this.toValueArray());
    }


    public int getThreadId() {
        return this.threadId;
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(this.toValueArray(), UsageReport.class, "a;b;c;d;e;f;g");
    }


}
