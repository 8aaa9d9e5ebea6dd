/*
 * Stores one medication's settings and display data in eight final fields. Equality, hash code and
 * toString all read toValueArray, which lists the fields in a fixed order. Two items are therefore
 * equal only when all eight values match, including enabled and interval, which MedicationAdapter
 * never shows.
 */
package eu.soltavia.utils;

import java.util.Arrays;

public final class MedicationItem extends records.ValueBase {


    private final boolean enabled;

    private final int ordinal;
    private final String firstPart;
    private final String secondPart;
    private final int imageRes;
    private final String title;
    private final int dosageCount;
    /**
     * interval is a boxed Integer and may be null; it is stored as given.
     */
    public MedicationItem(boolean enabled, Integer interval, int ordinal, String firstPart, String secondPart, int imageRes, String title, int dosageCount) {
        super();

        this.enabled = enabled;
        this.interval = interval;
        this.ordinal = ordinal;
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.imageRes = imageRes;
        this.title = title;
        this.dosageCount = dosageCount;
    }

    private boolean equalsImpl(Object other) {
        if (other == null) return false;
        Class thisClass = this.getClass();
        Class otherClass = other.getClass();
        // Requires the exact same runtime class, so a null or any other type is never equal.
        if (thisClass != otherClass) return false;

        MedicationItem otherTyped = (MedicationItem) other;
        // Primitives are boxed in the array, so ordinal 2 equals ordinal 2 and a null interval
        // equals a null interval.
        return Arrays.equals(this.toValueArray(), otherTyped.toValueArray());
    }

    private Object[] toValueArray() {
        // The slot order is shared by equals, hashCode and toString; the name string passed to
        // formatFields holds eight entries, one per slot, so adding a field means updating all of
        // them.
        Object[] valueArray = new Object[8];
        valueArray[0] = this.enabled;
        valueArray[1] = this.interval;
        valueArray[2] = this.ordinal;
        valueArray[3] = this.firstPart;
        valueArray[4] = this.secondPart;
        valueArray[5] = this.imageRes;
        valueArray[6] = this.title;
        valueArray[7] = this.dosageCount;
        return valueArray;
    }

    public Integer getInterval() {
        return this.interval; }
    private final Integer interval;

    public boolean isEnabled() {
        return this.enabled;
    }



    public int getOrdinal() {
        return this.ordinal;
    }


    @Override
    public final boolean equals(final Object other) {
        return this.equalsImpl(other);
    }


    public int getImageRes() {
        return this.imageRes;
    }




    public String getFirstPart() {
        return this.firstPart;
    }


    public String getSecondPart() {
        return this.secondPart;
    }


    @Override
    public final int hashCode() {
        // Hashes the same array that equals compares, so equal items always produce equal hash
        // codes.
        return HashHelper.hashKey(MedicationItem.class, this.toValueArray());
    }


    public String getTitle() {
        return this.title;
    }


    public int getDosageCount() {
        return this.dosageCount;
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(this.toValueArray(), MedicationItem.class, "a;b;c;d;e;f;g;h");
    }


}
