/*
 * Holds one day's forecast entry parsed by Gson and exposes its air and pollen readings. Both
 * lists start empty, so an absent key leaves an empty list instead of null.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DailyForecast {

    public List<AirAndPollen> getAirAndPollen() {
        return airAndPollen;
    }

    @Expose
    @SerializedName("AirAndPollen")
    private List<AirAndPollen> airAndPollen = new ArrayList<>();

    @Expose
    @SerializedName("Sources")
    private List<String> sources = new ArrayList<String>();

}
