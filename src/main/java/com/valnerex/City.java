/*
 * Gson model for the city object. geo holds the coordinate entries as strings and is null when the
 * key is absent.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class City {

    @Expose
    @SerializedName("geo")
    private List<String> geo = null;

    public List<String> getGeo(){
        return geo;
    }

}
