package eu.soltavia.utils;

import java.util.Arrays;
import java.util.List;

import records.ValueBase;

/**
 * Immutable value type. equals and hashCode cover all nine fields, and the timestamps list is kept
 * as passed and compared element by element.
 */
public final class ScheduleEntry extends ValueBase {
    private final int hour;
    private final String title;
    private final String body;
    private final int minute;
    private final boolean enabled;
    private final int snoozeMinutes;
    private final int intervalMinutes;
    private final int priority;
    private final List<Long> timestamps;

    public ScheduleEntry(int hour, String title, String body, int minute, boolean enabled, int snoozeMinutes, int intervalMinutes, int priority, List<Long> timestamps) {
        this.hour = hour;
        this.title = title;
        this.body = body;
        this.minute = minute;
        this.enabled = enabled;
        this.snoozeMinutes = snoozeMinutes;
        this.intervalMinutes = intervalMinutes;
        this.priority = priority;
        this.timestamps = timestamps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    public int getSnoozeMinutes() {
        return snoozeMinutes;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(ScheduleEntry.class, values());
    }

    @Override
    public final boolean equals(Object obj) {
        return sameAs(obj);
    }

    private boolean sameAs(Object o) {
        if (o == null)
            return false;

        if (ScheduleEntry.class != o.getClass())
            return false;

        return Arrays.equals(values(), ((ScheduleEntry) o).values());
    }

    /**
     * This order drives equals, hashCode and toString. A new field must be added here and get a
     * matching label in toString.
     */
    private Object[] values() {
        //noinspection UnnecessaryLocalVariable
        final Object[] a = {hour, title, body, minute, enabled, snoozeMinutes, intervalMinutes, priority, timestamps};
        return a;
    }

    /**
     * Pretty-prints this instance.
     *
     * @return pretty-printed output
     */
    @Override
    public final String toString() {
        // There is one label per entry of values(), in the same order.
        return ObjectFormatter.formatFields(values(), ScheduleEntry.class, "a;b;c;d;e;f;g;h;i");
    }
}
