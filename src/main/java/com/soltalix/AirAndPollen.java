/*
 * Holds one named air-quality or pollen reading from a daily forecast, parsed from the Name, Value
 * and CategoryValue keys. Each field is boxed, so an absent key reads back as null.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AirAndPollen {

    @Expose
    @SerializedName("Name")
    private String name;

    @Expose
    @SerializedName("Value")
    private Integer value;

    @Expose
    @SerializedName("CategoryValue")
    private Integer categoryValue;

    public Integer getCategoryValue() {
        return categoryValue;
    }

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }
}
