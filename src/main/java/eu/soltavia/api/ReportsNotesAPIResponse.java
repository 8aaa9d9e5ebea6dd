/*
 * Gson holder for the top-level "notes" array; the list stays null when that key is missing, and
 * getNotes returns it as is.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.model.ReportNotes;

import java.util.List;

public class ReportsNotesAPIResponse {

    @SerializedName("notes")
    @Expose
    private List<ReportNotes> notes = null;

    public List<ReportNotes> getNotes() {
        return notes;
    }

    public void setNotes(List<ReportNotes> notes) {
        this.notes = notes;
    }
}
