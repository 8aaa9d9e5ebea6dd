/*
 * Gson-mapped report record that is also Serializable and sorts by its to date. compareTo orders
 * reports ascending by toDate, so a toDate of 1000 sorts before 2000; both values must be
 * non-null. equals compares the notes element by element plus every mapped field, but not localId.
 * hashCode uses the same fields without the notes, so equal reports always hash alike. localId has
 * no JSON mapping.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.model.ReportNotes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Report implements Comparable<Report>, Serializable {

    private Integer localId;

    @SerializedName("reportId")
    @Expose
    private String reportId;
    @SerializedName("dateCreated")
    @Expose
    private Long dateCreated;
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("from")
    @Expose
    private Long fromDate;
    @SerializedName("to")
    @Expose
    private Long toDate;
    @SerializedName("private")
    @Expose
    private Integer privateFlag;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("notes")
    @Expose
    private List<ReportNotes> notes = null;

    @Override
    public int compareTo(Report report) {
        return getToDate().compareTo(report.getToDate());

    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public Integer getPrivateFlag() {
        return privateFlag;
    }

    public String getReportId() {
        return reportId;
    }

    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }

        if(!(obj instanceof Report)) {
            return false;
        }

        Report report = (Report)obj;

        // The notes lists must be non-null on both reports. Their sizes must match before the
        // element-by-element check, and that check depends on order.
        if(report.notes.size() != notes.size()) {
            return false;
        }

        for(int i = 0; i < notes.size(); i++) {
            if(!report.notes.get(i).equals(notes.get(i))) {
                return false;
            }
        }

        // Each of these fields must be non-null on this report, because equals is called on them
        // directly.
        return  this.privateFlag.equals(report.privateFlag) && this.reportId.equals(report.reportId) &&
                this.dateCreated.equals(report.dateCreated) && this.fromDate.equals(report.fromDate) &&
                this.toDate.equals(report.toDate) && this.url.equals(report.url) &&
                this.userId.equals(report.userId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { privateFlag, reportId, dateCreated, fromDate,
                toDate, url, userId });
    }

    public Integer getLocalId() {
        return localId;
    }

    public List<ReportNotes> getNotes() {
        return notes;
    }

    public Long getToDate() {
        return toDate;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The private flag is the only field with a setter.
     */
    public void setPrivateFlag(Integer privateFlag) {
        this.privateFlag = privateFlag;
    }

}
