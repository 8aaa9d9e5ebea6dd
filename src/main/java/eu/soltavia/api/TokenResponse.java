/*
 * Gson model for a JSON reply carrying "token" and "orderId" strings. The private fields are
 * filled by Gson and read through the two getters.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("orderId")
    @Expose
    private String orderId;

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }
}
