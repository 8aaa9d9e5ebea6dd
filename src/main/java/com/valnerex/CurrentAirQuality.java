/*
 * Top-level feed reply. The caller compares status with "ok" before it uses data, and both fields
 * are null when their keys are missing.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CurrentAirQuality {

    @Expose
    @SerializedName("data")
    private Data data;
    @Expose
    @SerializedName("status")
    private String status;

    public Data getData(){
        return data;
    }

    public String getStatus() { return status; }
}
