/*
 * Gson data model for one peak-flow entry: the measurement kept as a string, plus dates, place
 * ids, drug names and a before-or-after-drug flag, each exposed under its JSON key. The lists
 * start empty and the flag starts false. The getters hand out the stored objects directly.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Peakflow {

    @Expose
    @SerializedName("measurement")
    private String measurement;
    @Expose
    @SerializedName("date")
    private ArrayList<Long> date = new ArrayList<Long>();
    @Expose
    @SerializedName("places")
    private ArrayList<Integer> places = new ArrayList<Integer>();
    @Expose
    @SerializedName("drugs")
    private ArrayList<String> drugs = new ArrayList<String>();
    /**
     * Being a Boolean object rather than a primitive, the flag can still become null through the
     * setter or an explicit JSON null, even though it starts as false.
     */
    @Expose
    @SerializedName("beforeOrAfterDrug")
    private Boolean beforeOrAfterDrug = false;


    public Boolean getBeforeOrAfterDrug() {
        return beforeOrAfterDrug;
    }

    public ArrayList<Long> getDate() {
        return date;
    }

    public ArrayList<String> getDrugs() {
        return drugs;
    }

    public String getMeasurement() {
        return measurement;
    }

    public ArrayList<Integer> getPlaces() {
        return places;
    }

    public void setBeforeOrAfterDrug(Boolean beforeOrAfterDrug) {
        this.beforeOrAfterDrug = beforeOrAfterDrug;
    }

    public void setDate(ArrayList<Long> date) {
        this.date = date;
    }

    public void setDrugs(ArrayList<String> drugs) {
        this.drugs = drugs;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public void setPlaces(ArrayList<Integer> places) {
        this.places = places;
    }

}
