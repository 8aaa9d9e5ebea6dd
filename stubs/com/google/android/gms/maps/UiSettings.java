// Stand-in for Play services maps (needs the Play services app and a maps key): which gestures move the map.
package com.google.android.gms.maps;

/** The stand-in map takes no gestures at all, so switching them off changes nothing. */
public final class UiSettings {
    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
