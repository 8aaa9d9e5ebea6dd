/*
 * Holds a drug id, a label, a timestamp and a map of integer counts, all set once in the
 * constructor. equals, hashCode and toString all read the same ordered array from fieldValues, so
 * a field added there takes part in all three. The map is stored as passed, so changing it
 * afterwards changes equality and the hash.
 */
package eu.soltavia.utils;

import java.util.Arrays;
import java.util.Map;

import records.ValueBase;

public final class UsageSnapshot extends ValueBase {

    private final Integer drugId;
    private final String label;
    private final Long timestamp;
    private final Map<Integer, Integer> counts;

    public UsageSnapshot(
            Integer drugId,
            String label,
            Long timestamp,
            Map<Integer, Integer> counts
    ) {
        super();
        this.drugId = drugId;
        this.label = label;
        this.timestamp = timestamp;
        this.counts = counts;
    }

    @Override
    public final boolean equals(Object value) {
        return equalsImpl(value);
    }

    /**
     * Requires the exact class, then compares the field arrays element by element; Arrays.equals
     * treats two nulls as equal.
     */
    private boolean equalsImpl(Object value) {
        if (value == null) {
            return false;
        }

        Class<?> klass = value.getClass();

        if (UsageSnapshot.class != klass) {
            return false;
        }

        return Arrays.equals(
                fieldValues(),
                ((UsageSnapshot) value).fieldValues()
        );
    }

    /**
     * The order of this array sets the order used by equals, hashCode and toString.
     */
    private Object[] fieldValues() {
        return new Object[] {
            drugId,
            label,
            timestamp,
            counts
        };
    }

    public String getLabel() {
        return label;
    }

    public Integer getDrugId() {
        return drugId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public Map<Integer, Integer> getCounts() {
        return counts;
    }

    @Override
    public final int hashCode() {
        // Given the class and the same field array that equals compares.
        return HashHelper.hashKey(
                UsageSnapshot.class,
            fieldValues()
        );
    }

    @Override
    public final String toString() {
        // Passes the field array, the class and a fixed format string to the formatter.
        return ObjectFormatter.formatFields(
                fieldValues(),
                UsageSnapshot.class,
                "a;b;c;d"
        );
    }
}
