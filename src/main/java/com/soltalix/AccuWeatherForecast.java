/*
 * Holds the daily forecast list that Gson parses from the DailyForecasts key. The list starts
 * empty, so a response without that key yields an empty list rather than null.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccuWeatherForecast {

    public List<DailyForecast> getDailyForecasts() {
        return dailyForecasts;
    }

    @Expose
    @SerializedName("DailyForecasts")
    private List<DailyForecast> dailyForecasts = new ArrayList<>();

}
