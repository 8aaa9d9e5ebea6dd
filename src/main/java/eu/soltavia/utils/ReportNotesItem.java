/*
 * Pairs a report note with a message type as a value object whose equals, hashCode and toString
 * all work from one two-element fields array.
 */
package eu.soltavia.utils;

import eu.soltavia.model.ReportNotes;

import java.util.Arrays;

import records.ValueBase;

/**
 * A report note together with its message type.
 */
public final class ReportNotesItem extends ValueBase {
    private final ReportNotes notes;
    private final MessageType type;

    /**
     * Keeps both references as given with no null check; a null type compares equal to another
     * null type.
     */
    public ReportNotesItem(ReportNotes notes, MessageType type) {
        this.notes = notes;
        this.type = type;
    }

    private boolean isEqualTo(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> otherClass = o.getClass();
        if (ReportNotesItem.class != otherClass) {
            return false;
        }
        // Compares notes with ReportNotes.equals and the enum type by identity, element by
        // element.
        return Arrays.equals(fields(), ((ReportNotesItem) o).fields());
    }

    /**
     * The field order here must match the two labels passed to formatFields, and it also feeds
     * hashKey.
     */
    private Object[] fields() {
        return new Object[]{notes, type};
    }

    public MessageType getType() {
        return type;
    }

    public ReportNotes getNotes() {
        return notes;
    }

    @Override
    public final boolean equals(Object o) {
        return isEqualTo(o);
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(ReportNotesItem.class, fields());
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(fields(), ReportNotesItem.class, "a;b");
    }

    /**
     * The notes messages type.
     */
    public enum MessageType {
        REPORT_DOCTOR_MESSAGE,
        REPORT_USER_MESSAGE,
        VIDEOCONSULTATION_INVITATION
    }
}
