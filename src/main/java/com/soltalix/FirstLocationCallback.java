/*
 * Sends a device position to the location lookup endpoint. The reply goes to the calls object's
 * LocalizationCallback, which stores the key and starts the current-condition and forecast chain.
 * The calls field must be set before onLocation runs.
 */
package com.soltalix;

import android.location.Location;

import eu.soltavia.MainApplication;

import java.util.HashMap;
import java.util.Locale;

class FirstLocationCallback implements MainApplication.LocationCallback {

    AccuWeatherAPICalls calls;

    @Override
    public void onLocation(Location location) {
        HashMap<String, String> params = new HashMap<>();
        params.put("q",
                String.format(Locale.US, "%f,%f", location.getLatitude(),
                        location.getLongitude()));
        params.put("apikey",
                "YOUR_API_KEY");
        calls.api.getLocalization(params).enqueue
                (calls.new LocalizationCallback());
    }
}
