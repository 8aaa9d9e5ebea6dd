/*
 * Holds one drug's schedule row: id, name, type text, image resource, active flag, doses taken
 * today, remaining and maximum doses, and a list of timestamps. equals, hashCode and toString all
 * go through values(), which lists every field in a fixed order. Two entries are therefore equal
 * only when they are the same class and all nine fields match.
 */
package eu.soltavia.utils;

import java.util.Arrays;
import java.util.List;

import records.ValueBase;

public final class ScheduleEntry extends ValueBase {
    private final int drugId;
    private final String drugName;
    private final String drugType;
    private final int drugImage;
    private final boolean active;
    private final int takenToday;
    private final int remainingDoses;
    private final int maxDoses;
    /**
     * Stored and returned as passed, without a copy, so changes to the caller's list show through
     * and change equality and the hash.
     */
    private final List<Long> timestamps;

    public ScheduleEntry(int drugId, String drugName, String drugType, int drugImage, boolean active, int takenToday, int remainingDoses, int maxDoses, List<Long> timestamps) {
        this.drugId = drugId;
        this.drugName = drugName;
        this.drugType = drugType;
        this.drugImage = drugImage;
        this.active = active;
        this.takenToday = takenToday;
        this.remainingDoses = remainingDoses;
        this.maxDoses = maxDoses;
        this.timestamps = timestamps;
    }

    public boolean isActive() {
        return active;
    }

    public int getDrugId() {
        return drugId;
    }

    public int getDrugImage() {
        return drugImage;
    }

    public String getDrugName() {
        return drugName;
    }

    public String getDrugType() {
        return drugType;
    }

    public List<Long> getTimestamps() {
        return timestamps;
    }

    public int getTakenToday() {
        return takenToday;
    }

    public int getRemainingDoses() {
        return remainingDoses;
    }

    public int getMaxDoses() {
        return maxDoses;
    }

    @Override
    public final int hashCode() {
        // Built from the same values() as equals, which keeps equal entries hashing alike.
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

        // Arrays.equals compares element by element with equals, so the boxed numbers and the
        // timestamps lists compare by content.
        return Arrays.equals(values(), ((ScheduleEntry) o).values());
    }

    /**
     * The order here fixes hashing, equality and printing. toString pairs these nine values with
     * nine semicolon-separated entries, so adding a field means updating both.
     */
    private Object[] values() {
        //noinspection UnnecessaryLocalVariable
        final Object[] a = {drugId, drugName, drugType, drugImage, active, takenToday, remainingDoses, maxDoses, timestamps};
        return a;
    }

    /**
     * Pretty-prints this instance.
     *
     * @return pretty-printed output
     */
    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(values(), ScheduleEntry.class, "a;b;c;d;e;f;g;h;i");
    }
}
