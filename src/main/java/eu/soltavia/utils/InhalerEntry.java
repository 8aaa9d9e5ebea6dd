/*
 * Immutable value holding an inhaler type, a quantity and a position. equals, hashCode and
 * toString all work from the same fieldValues array. Equality therefore compares the three fields
 * in order, and any new field has to be added to fieldValues to take part in any of them.
 */
package eu.soltavia.utils;

import java.util.Arrays;

import records.ValueBase;

public final class InhalerEntry extends ValueBase {
    private final IntentFilters.InhalerType inhalerType;
    private final int quantity;
    private final int position;

    public InhalerEntry(IntentFilters.InhalerType inhalerType, int quantity, int position) {
        this.inhalerType = inhalerType;
        this.quantity = quantity;
        this.position = position;
    }

    private boolean isEqualTo(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required. The class is final, so no subclass instance can reach
        // this point.
        if (InhalerEntry.class != obj.getClass()) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((InhalerEntry) obj).fieldValues());
    }

    private Object[] fieldValues() {
        // quantity and position are boxed here, so Arrays.equals compares them by value. A null
        // inhalerType equals another null inhalerType.
        return new Object[]{inhalerType, quantity, position};
    }

    public IntentFilters.InhalerType getInhalerType() {
        return inhalerType;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public final boolean equals(Object obj) {
        return isEqualTo(obj);
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(InhalerEntry.class, fieldValues());
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(fieldValues(), InhalerEntry.class, "a;b;c");
    }
}
