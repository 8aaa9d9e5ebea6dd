/*
 * Holds one license URL that Gson reads from the "license_url" JSON key; the getter returns null
 * when that key is absent.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LicenseInfo
{
    //
    // Instance Fields
    //
    @SerializedName("license_url")
    @Expose
    private String licenseUrl;

    //
    // Public Methods
    //
    public String getLicenseUrl() {
        return licenseUrl;
    }
}
