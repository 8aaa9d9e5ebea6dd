/*
 * Gson model holding "latitude" and "longitude" as strings. The class declares no accessors for
 * them.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UsagesAPIResponse {
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;
}
