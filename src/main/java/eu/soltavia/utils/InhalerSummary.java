/*
 * Holds one inhaler's display summary as an immutable value: the drug, its kind, icons, pairing
 * state, taken and planned counts, and a list of timed doses. Equality, hashing and the string
 * form are all built from the same contentValues array. Two summaries are therefore equal exactly
 * when every field is equal, with doses compared by the list's own equals.
 */
package eu.soltavia.utils;

import java.util.Arrays;
import java.util.List;

import records.ValueBase;

public final class InhalerSummary extends ValueBase {
    private final int drugId;
    private final String drugName;
    private final InhalerType kind;
    private final int drugIcon;
    private final boolean paired;
    private final int deviceIcon;
    private final int taken;
    private final int planned;
    private final List<TimedEntry> doses;

    public InhalerSummary(int drugId, String drugName, InhalerType kind, int drugIcon, boolean paired, int deviceIcon, int taken, int planned, List<TimedEntry> doses) {
        this.drugId = drugId;
        this.drugName = drugName;
        this.kind = kind;
        this.drugIcon = drugIcon;
        this.paired = paired;
        this.deviceIcon = deviceIcon;
        this.taken = taken;
        this.planned = planned;
        this.doses = doses;
    }

    /**
     * Requires the exact class rather than a subclass and compares the field arrays element by
     * element with Arrays.equals; null gives false.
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
     * A new field has to be added here, or equals, hashCode and toString will all ignore it.
     */
    private Object[] contentValues() {
        return new Object[]{
                this.drugId, this.drugName, this.kind, this.drugIcon, this.paired, this.deviceIcon, this.taken, this.planned,
                this.doses
        };
    }

    public int getDeviceIcon() {
        return this.deviceIcon;
    }

    public boolean isPaired() {
        return this.paired;
    }

    public InhalerSummary.InhalerType getKind() {
        return this.kind;
    }

    public int getDrugIcon() {
        return this.drugIcon;
    }

    public int getDrugId() {
        return this.drugId;
    }

    public String getDrugName() {
        return this.drugName;
    }

    public final boolean equals(Object obj) {
        return this.contentEquals(obj);
    }

    public List<TimedEntry> getDoses() {
        return this.doses;
    }

    public int getPlanned() {
        return this.planned;
    }

    public int getTaken() {
        return this.taken;
    }

    public final int hashCode() {
        return HashHelper.hashKey(InhalerSummary.class, this.contentValues());
    }

    public final String toString() {
        return ObjectFormatter.formatFields(this.contentValues(), InhalerSummary.class, "a;b;c;d;e;f;g;h;i");
    }

    /**
     * The three kinds a summary can carry.
     */
    public enum InhalerType {
        RESCUE,
        REGULAR,
        REMOVED
    }
}
