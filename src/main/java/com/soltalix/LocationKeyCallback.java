/*
 * Resolves a device location into a location key for an OnLocationKeyReady listener. A null
 * location is reported at once with key 0. Otherwise the coordinates are sent as a lookup query,
 * and LocationKeyLocalizationCallback finishes the work using this object's calls and listener.
 */
package com.soltalix;

import android.location.Location;

import eu.soltavia.MainApplication;

import java.util.HashMap;
import java.util.Locale;

class LocationKeyCallback implements MainApplication.LocationCallback {

    final AccuWeatherAPICalls calls;
    final AccuWeatherAPICalls.OnLocationKeyReady ready;

    LocationKeyCallback(AccuWeatherAPICalls calls, AccuWeatherAPICalls.OnLocationKeyReady ready) {
        this.calls = calls;
        this.ready = ready;
    }

    @Override
    public void onLocation(Location location) {
        if(location == null) {
            ready.onLocationKeyReady(null, 0);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // Locale.US fixes a dot as the decimal separator, giving a query such as
        // 48.100000,11.500000 whatever the device locale.
        params.put("q",
                String.format(Locale.US, "%f,%f", location.getLatitude(),
                        location.getLongitude()));
        params.put("apikey",
                "YOUR_API_KEY");

        calls.api.getLocalization(params).enqueue(
                new LocationKeyLocalizationCallback(this, location));
    }
}
