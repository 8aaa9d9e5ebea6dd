/*
 * Completes a location-key lookup. Failures and empty bodies report the original location with key
 * 0. A successful body's key string is parsed, stored on the shared calls object and read back for
 * the listener, so later fetches use that same key.
 */
package com.soltalix;

import android.location.Location;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LocationKeyLocalizationCallback implements Callback<AccuWeatherLocalization> {

    final LocationKeyCallback owner;
    final Location location;

    LocationKeyLocalizationCallback(LocationKeyCallback owner, Location location) {
        this.owner = owner;
        this.location = location;
    }

    @Override
    public void onFailure(Call<AccuWeatherLocalization> call, Throwable t) {
        owner.ready.onLocationKeyReady(location, 0);
    }

    @Override
    public void onResponse(Call<AccuWeatherLocalization> call, Response<AccuWeatherLocalization> response) {
        if (response.body() == null) {
            owner.ready.onLocationKeyReady(location, 0);
        }
        else {
            // The key is stored before the listener runs, so any fetch the listener starts on the
            // calls object already uses the new key.
            AccuWeatherAPICalls.setLocationKey(owner.calls, Integer.valueOf(response.body().getKey()));

            owner.ready.onLocationKeyReady(location, AccuWeatherAPICalls.getLocationKey(owner.calls));
        }
    }
}
