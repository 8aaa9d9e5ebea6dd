/*
 * Gson model of the partner terms reply: a status plus short and long terms texts under
 * capitalised keys, each null when its key is absent.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PartnersAPIResponse {

    /**
     * Key matching is case-sensitive, so "Status" here is a different key from the lowercase one
     * APIResponse reads.
     */
    @SerializedName("Status")
    @Expose
    private String status;

    @SerializedName("ShortTerms")
    @Expose
    private String shortTerms;

    @SerializedName("LongTerms")
    @Expose
    private String longTerms;

    public String getLongTerms() {
        return longTerms;
    }

    public String getShortTerms() {
        return shortTerms;
    }

    public String getStatus() {
        return status;
    }

    public void setLongTerms(String longTerms) {
        this.longTerms = longTerms;
    }

    public void setShortTerms(String shortTerms) {
        this.shortTerms = shortTerms;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
