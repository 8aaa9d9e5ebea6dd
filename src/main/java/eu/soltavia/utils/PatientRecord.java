/*
 * Gson-mapped patient record whose equality rests on name, code, surname, title and the notes
 * list, while the id is left out.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.model.ReportNotes;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class PatientRecord implements Serializable
{
    /**
     * Gson matches JSON keys by exact case, so "Code" and "Name" must appear capitalized in the
     * input while the other keys are lowercase.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("Code")
    private String code;

    @Expose
    @SerializedName("Name")
    private String name;

    @Expose
    @SerializedName("surname")
    private String surname;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("notes")
    private List<ReportNotes> notes;

    /**
     *
     * @return
     * The code
     */
    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ReportNotes> getNotes() {
        return notes;
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof PatientRecord))
            return false;
        PatientRecord record = (PatientRecord) object;

        // Notes must match in count and then element by element in order, so the same notes in
        // another order are unequal.
        if (record.notes.size() != this.notes.size()) return false;
        for (int i = 0; i < this.notes.size(); i++)
            if (!record.notes.get(i).equals(this.notes.get(i))) return false;

        return name.equals(record.name) && code.equals(record.code)
                && surname.equals(record.surname) && title.equals(record.title);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal records share a hash; notes are
        // left out of the hash.
        return Objects.hash(name, code, surname, title);
    }

    public String getTitle() {
        return title;
    }

}
