/*
 * Holds a wind direction in degrees as a boxed Integer, which is null when the key is absent.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Direction {

    public Integer getDegrees() {
        return degrees;
    }

    @Expose
    @SerializedName("Degrees")
    private Integer degrees;

}
