/*
 * Note sent through Gson with a date, text, an answer reference and a doctor id. All four fields
 * carry @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation still serializes them.
 * Equality and hashing use all four fields, while natural ordering uses the date alone.
 */
package eu.soltavia.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ReportNotes implements Comparable<ReportNotes>, Serializable {
    @Expose
    @SerializedName("date")
    private Long date;
    @Expose
    @SerializedName("note")
    private String note;
    @Expose
    @SerializedName("toAnswer")
    private Long toAnswer;
    @Expose
    @SerializedName("doctorId")
    private String doctorId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof ReportNotes)) return false;

        ReportNotes note1 = (ReportNotes) o;
        // Calls equals on this object's fields, so a null field here throws NullPointerException,
        // whereas Objects.hash in hashCode accepts nulls.
        return  date.equals(note1.date) &&
                note.equals(note1.note) &&
                toAnswer.equals(note1.toAnswer) &&
                doctorId.equals(note1.doctorId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, note, toAnswer, doctorId);
    }

    public Long getDate() {
        return date;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getNote() {
        return note;
    }

    public Long getToAnswer() {
        return toAnswer;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setToAnswer(Long toAnswer) {
        this.toAnswer = toAnswer;
    }

    /**
     * Orders by date only, so two notes with the same date compare as 0 even when equals is false,
     * and a TreeSet keeps only one of them; a null date throws NullPointerException.
     */
    @Override
    public int compareTo(ReportNotes reportNotes) {
        return date.compareTo(reportNotes.date);
    }
}
