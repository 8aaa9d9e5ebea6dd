/*
 * Gson model of the adddoctor reply: capitalised "Status" and "Message" keys plus the doctor's
 * name, surname and title, each a plain string with a getter and setter. It does not extend
 * APIResponse.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddDoctorAPIResponse {

    /**
     * Gson matches keys case-sensitively, so a lowercase "status" like the one APIResponse reads
     * would leave this field null.
     */
    @SerializedName("Status")
    @Expose
    private String status;
    @SerializedName("Message")
    @Expose
    private String message;
    @SerializedName("doctorName")
    @Expose
    private String doctorName;
    @SerializedName("doctorSurname")
    @Expose
    private String doctorSurname;
    @SerializedName("doctorTitle")
    @Expose
    private String doctorTitle;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorSurname() {
        return doctorSurname;
    }

    public void setDoctorSurname(String doctorSurname) {
        this.doctorSurname = doctorSurname;
    }

    public String getDoctorTitle() {
        return doctorTitle;
    }

    public void setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
    }
}
