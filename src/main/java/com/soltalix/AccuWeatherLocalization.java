/*
 * Holds a location lookup result parsed by Gson. Callers turn the Key string into the integer
 * location key with Integer.valueOf, so it must hold digits.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccuWeatherLocalization {

    @Expose
    @SerializedName("Key")
    private String key;

    @Expose
    @SerializedName("SupplementalAdminAreas")
    private List<SupplementalAdminArea> supplementalAdminAreas = new ArrayList<>();

    public String getKey() {
        return key;
    }
}
