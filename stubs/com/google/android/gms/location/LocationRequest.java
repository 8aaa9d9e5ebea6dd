// Stand-in for Play services location (needs the Play services app): what a location request asks of the providers.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The time in ms wanted between updates. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** LocationManager takes no lower bound on the update rate, so this has no further effect. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
