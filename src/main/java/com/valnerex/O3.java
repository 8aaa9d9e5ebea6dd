/*
 * Maps the "v" field to a Double, which stays null if the reply omits it.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class O3 {

    @SerializedName("v")
    @Expose
    private Double value;

    public Double getValue(){
        return value;
    }

}
