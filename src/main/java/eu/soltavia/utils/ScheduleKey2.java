package eu.soltavia.utils;

import java.util.Arrays;

/**
 * Immutable value key. Equality and hash cover all six fields, so two keys that differ only in
 * interval are distinct.
 */
public final class ScheduleKey2
{
    private final DeviceCardKey schedule;
    private final String name;
    private final String tag;
    private final int hour;
    private final int minute;
    private final int interval;

    public ScheduleKey2(DeviceCardKey schedule, String name, String tag, int hour, int minute, int interval) {
        this.schedule = schedule;
        this.name = name;
        this.tag = tag;
        this.hour = hour;
        this.minute = minute;
        this.interval = interval;
    }

    /**
     * Single source for equals and hashCode, so the two always agree; a new field must be added
     * here. Int fields are boxed, and null schedule, name or tag values compare equal to each
     * other.
     */
    private Object[] components() {
        return new Object[]{schedule, name, tag, hour, minute, interval};
    }

    public DeviceCardKey getSchedule() {
        return schedule;
    }

    public int getInterval() {
        return interval;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || ScheduleKey2.class != o.getClass()) {
            return false;
        }
        return Arrays.equals(components(), ((ScheduleKey2) o).components());
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(components());
    }

    @Override
    public final String toString() {
        return "ScheduleKey2[schedule=" + schedule + ", name=" + name + ", tag=" + tag
                + ", hour=" + hour + ", minute=" + minute + ", interval=" + interval + "]";
    }
}
