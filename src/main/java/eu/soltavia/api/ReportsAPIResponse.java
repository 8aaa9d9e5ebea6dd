/*
 * Gson holder for the top-level "reports" array; the list stays null when that key is missing, and
 * getReports returns it as is.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.utils.Report;

import java.util.List;

public class ReportsAPIResponse {

    @SerializedName("reports")
    @Expose
    private List<Report> reports = null;

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }
}
