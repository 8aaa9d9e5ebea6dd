/*
 * Gson model of premium gateway replies: status, message, a numeric code and an array of License
 * objects under capitalised keys.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.soltavia.entities.premium.License;

public class PremiumAPIResponse {

    @SerializedName("Status")
    @Expose
    private String status;
    @SerializedName("Message")
    @Expose
    private String message;
    /**
     * This is a primitive int, so a reply without "Code" reads as 0 rather than null.
     */
    @SerializedName("Code")
    @Expose
    private int code;
    @SerializedName("Licenses")
    @Expose
    private License[] licenses;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public License[] getLicenses() {
        return licenses;
    }
}
