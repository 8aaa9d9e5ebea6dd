package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of terms: the date of the current terms in epoch milliseconds, 0 when the key is absent.
 */
public class APITermsDateResponse extends APIResponse {

    @SerializedName("date")
    @Expose
    private long date;

    public long getDate() {
        return date;
    }
}
