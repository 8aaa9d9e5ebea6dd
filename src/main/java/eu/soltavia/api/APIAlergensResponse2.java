/*
 * Gson model of the region2 reply, which adds two Alergens objects to the status: one under
 * "alergens" and one under "times".
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIAlergensResponse2 extends APIResponse {

    @SerializedName("alergens")
    @Expose
    private Alergens alergens;

    /**
     * This reuses the Alergens type, so the "times" object is read with the same fourteen keys,
     * and any missing key stays null.
     */
    @SerializedName("times")
    @Expose
    private Alergens times;

    public Alergens getAlergens() {
        return alergens;
    }

    public Alergens getTimes() {
        return times;
    }

    public void setAlergens(Alergens alergens) {
        this.alergens = alergens;
    }

    public void setTimes(Alergens times) {
        this.times = times;
    }
}
