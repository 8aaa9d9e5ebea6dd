// Stand-in for Play services location settings (needs the Play services app): the result of a settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
