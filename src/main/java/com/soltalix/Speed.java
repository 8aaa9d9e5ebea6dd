/*
 * Holds a wind speed whose value sits in a nested Metric object, which may be null.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Speed {

    public Metric getMetric() {
        return metric;
    }

    @Expose
    @SerializedName("Metric")
    private Metric metric;

}
