package eu.soltavia.utils;

import java.util.Arrays;
import java.util.List;

import records.ValueBase;

/**
 * An immutable value type. Equality, hashing and toString all read the same field array, so a new
 * field counts only once it is added to contentValues.
 */
public final class InhalerSummary extends ValueBase {
    private final int key;
    private final String label;
    private final InhalerType kind;
    private final int count;
    private final boolean active;
    private final int interval;
    private final int startHour;
    private final int endHour;
    private final List<TimedEntry> doses;

    public InhalerSummary(int key, String label, InhalerType kind, int count, boolean active, int interval, int startHour, int endHour, List<TimedEntry> doses) {
        this.key = key;
        this.label = label;
        this.kind = kind;
        this.count = count;
        this.active = active;
        this.interval = interval;
        this.startHour = startHour;
        this.endHour = endHour;
        this.doses = doses;
    }

    /**
     * Requires the exact class, not a subclass, and null is never equal. Doses are compared with
     * List.equals, element by element.
     */
    private boolean contentEquals(Object obj) {
        boolean equal = false;
        if (obj == null) {
            return equal;
        } else {
            Class objClass = obj.getClass();
            return InhalerSummary.class != objClass ? equal : Arrays.equals(this.contentValues(), ((InhalerSummary)obj).contentValues());
        }
    }

    /**
     * The order of this array fixes hashCode and toString output. It must stay aligned with the
     * nine labels in toString.
     */
    private Object[] contentValues() {
        return new Object[]{
                this.key, this.label, this.kind, this.count, this.active, this.interval, this.startHour, this.endHour,
                this.doses
        };
    }

    public int getInterval() {
        return this.interval;
    }

    public boolean isActive() {
        return this.active;
    }

    public InhalerSummary.InhalerType getKind() {
        return this.kind;
    }

    public int getCount() {
        return this.count;
    }

    public int getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    public final boolean equals(Object obj) {
        return this.contentEquals(obj);
    }

    public List<TimedEntry> getDoses() {
        return this.doses;
    }

    public int getEndHour() {
        return this.endHour;
    }

    public int getStartHour() {
        return this.startHour;
    }

    public final int hashCode() {
        return HashHelper.hashKey(InhalerSummary.class, this.contentValues());
    }

    public final String toString() {
        // The labels a to i map by position onto the contentValues entries.
        return ObjectFormatter.formatFields(this.contentValues(), InhalerSummary.class, "a;b;c;d;e;f;g;h;i");
    }

    public enum InhalerType {
        RESCUE,
        REGULAR,
        REMOVED
    }
}
