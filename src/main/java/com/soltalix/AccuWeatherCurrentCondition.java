/*
 * Holds one current-conditions entry parsed by Gson. Each @SerializedName maps a field to its
 * capitalised JSON key, and a key missing from the response leaves that field null. Because the
 * fields are boxed types or nested objects, every getter can return null, so callers should check
 * before unboxing or chaining, for example getWind().getSpeed().
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccuWeatherCurrentCondition {

    public Pressure getPressure() {
        return pressure;
    }

    public Integer getRelativeHumidity() {
        return relativeHumidity;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Integer getUvIndex() {
        return uvIndex;
    }

    public Integer getWeatherIcon() {
        return weatherIcon;
    }

    public Wind getWind() {
        return wind;
    }

    @Expose
    @SerializedName("WeatherIcon")
    private Integer weatherIcon;

    @Expose
    @SerializedName("Temperature")
    private Temperature temperature;

    @Expose
    @SerializedName("RelativeHumidity")
    private Integer relativeHumidity;

    @Expose
    @SerializedName("UVIndex")
    private Integer uvIndex;

    @Expose
    @SerializedName("Pressure")
    private Pressure pressure;

    @Expose
    @SerializedName("Wind")
    private Wind wind;

}
