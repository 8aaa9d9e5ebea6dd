/*
 * Holds a wind reading that combines a Speed and a Direction. Each nested object is parsed from
 * its own key and stays null when that key is missing, so callers check both before reading
 * values.
 */
package com.soltalix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Wind {

    public Direction getDirection() {
        return direction;
    }

    public Speed getSpeed() {
        return speed;
    }

    @Expose
    @SerializedName("Speed")
    private Speed speed;

    @Expose
    @SerializedName("Direction")
    private Direction direction;

}
