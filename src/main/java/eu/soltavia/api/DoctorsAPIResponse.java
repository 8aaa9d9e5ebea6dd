/*
 * Gson model of the getdoctors reply: a list of PatientRecord read from the "Doctors" key, which
 * stays null when the key is absent.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.utils.PatientRecord;

import java.util.ArrayList;

public class DoctorsAPIResponse {
    @SerializedName("Doctors")
    @Expose
    private ArrayList<PatientRecord> doctors = null;

    public ArrayList<PatientRecord> getDoctors() {
        return doctors;
    }

    /**
     * Despite its name, this setter replaces the doctors list.
     */
    public void setReports(ArrayList<PatientRecord> doctors) {
        this.doctors = doctors;
    }
}
