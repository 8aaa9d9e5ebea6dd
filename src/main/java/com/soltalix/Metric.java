/*
 * Wraps a single metric Value as a Double, which is null when the key is absent.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Metric {

    @Expose
    @SerializedName("Value")
    private Double value;

    public Double getValue() {
        return value;
    }
}
