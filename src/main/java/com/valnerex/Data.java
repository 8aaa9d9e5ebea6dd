/*
 * Gson model of the feed's data object: the index kept as a string, attributions, city and the
 * per-pollutant readings in iaqi. A missing key leaves its field null, so callers should check
 * each getter.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Data {

    @SerializedName("aqi")
    @Expose
    private String aqi;
    @SerializedName("attributions")
    @Expose
    private List<Attribution> attributions = null;
    @SerializedName("city")
    @Expose
    private City city;
    @SerializedName("iaqi")
    @Expose
    private Iaqi iaqi;

    public String getAqi() {
        return aqi;
    }

    public City getCity() {
        return city;
    }

    public Iaqi getIaqi() {
        return iaqi;
    }

}
