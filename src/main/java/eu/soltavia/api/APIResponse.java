/*
 * Base Gson model for replies from the main service; it parses "status" but exposes no accessor
 * for it.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIResponse {
    @SerializedName("status")
    @Expose
    private String status;
}
