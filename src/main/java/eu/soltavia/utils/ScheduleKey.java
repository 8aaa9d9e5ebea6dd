/*
 * Groups a patient record, note text, note kind and note date into a value whose equality, hash
 * and text form all come from the same ordered field array. Two keys are equal only when their
 * classes are identical and each field is equal, with nulls allowed.
 */
package eu.soltavia.utils;

import java.util.Arrays;

import records.ValueBase;

public final class ScheduleKey extends ValueBase {
    private final PatientRecord doctor;

    private final String noteText;

    private final ReportsViewModel.NoteKind noteKind;

    private final Long noteDate;

    public ScheduleKey(PatientRecord doctor, String noteText, ReportsViewModel.NoteKind noteKind, Long noteDate) {
        this.doctor = doctor;
        this.noteText = noteText;
        this.noteKind = noteKind;
        this.noteDate = noteDate;
    }

    public PatientRecord getDoctor() {
        return doctor;
    }

    public String getNoteText() {
        return noteText;
    }

    public Long getNoteDate() {
        return noteDate;
    }

    @Override
    public final boolean equals(Object obj) {
        return matchesKey(obj);
    }

    private boolean matchesKey(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class comparison rather than instanceof, so an object of any other class is
        // never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduleKey other = (ScheduleKey) obj;
        // Arrays.equals compares element by element with equals and treats two nulls as equal.
        return Arrays.equals(fieldValues(), other.fieldValues());
    }

    public ReportsViewModel.NoteKind getNoteKind() {
        return noteKind;
    }

    private Object[] fieldValues() {
        return new Object[]{doctor, noteText, noteKind, noteDate};
    }

    @Override
    public final int hashCode() {
        // The hash uses the same four fields as equals, so equal keys always hash the same.
        return HashHelper.hashKey(ScheduleKey.class, fieldValues());
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(fieldValues(), ScheduleKey.class,  "a;b;c;d");
    }
}
