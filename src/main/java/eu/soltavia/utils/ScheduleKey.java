package eu.soltavia.utils;

import java.util.Arrays;

import records.ValueBase;

/**
 * Immutable key. equals and hashCode both use fieldValues, the same four fields in the same order,
 * so equal keys always hash equally.
 */
public final class ScheduleKey extends ValueBase {
    private final PatientRecord type;

    private final String label;

    private final ReportsViewModel.NoteKind schedule;

    private final Long id;

    public ScheduleKey(PatientRecord type, String label, ReportsViewModel.NoteKind schedule, Long id) {
        this.type = type;
        this.label = label;
        this.schedule = schedule;
        this.id = id;
    }

    public PatientRecord getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public Long getId() {
        return id;
    }

    @Override
    public final boolean equals(Object obj) {
        return matchesKey(obj);
    }

    private boolean matchesKey(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps equals symmetric. Arrays.equals also treats two null
        // fields as equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduleKey other = (ScheduleKey) obj;
        return Arrays.equals(fieldValues(), other.fieldValues());
    }

    public ReportsViewModel.NoteKind getSchedule() {
        return schedule;
    }

    private Object[] fieldValues() {
        return new Object[]{type, label, schedule, id};
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(ScheduleKey.class, fieldValues());
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(fieldValues(), ScheduleKey.class,  "a;b;c;d");
    }
}
