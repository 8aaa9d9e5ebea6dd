/*
 * Gson model for one project entry that maps the project, developers and licenses JSON keys. Only
 * projectName and licenses have getters, and either stays null when its key is absent.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProjectInfo {

    @SerializedName("project")
    @Expose
    private String projectName;
    @SerializedName("developers")
    @Expose
    private List<Object> developers = null;
    @SerializedName("licenses")
    @Expose
    private List<LicenseInfo> licenses = null;

    public List<LicenseInfo> getLicenses() {
        return licenses;
    }

    public String getProjectName() {
        return projectName;
    }
}
