/*
 * Gson model of the region reply: the inherited status plus one Alergens object read from the
 * "alergens" key.
 */
package eu.soltavia.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIAlergensResponse extends APIResponse {

    @SerializedName("alergens")
    @Expose
    private Alergens alergens;

    public Alergens getAlergens() {
        return alergens;
    }

    public void setAlergens(Alergens alergens) {
        this.alergens = alergens;
    }
}
