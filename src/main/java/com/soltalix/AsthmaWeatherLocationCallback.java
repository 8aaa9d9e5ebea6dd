/*
 * Turns a device location into asthma weather through two chained requests. It first looks up the
 * location by latitude and longitude, then stores the returned key on the shared calls object, and
 * finally requests asthma weather for that key. Both fields must be set before onLocation runs,
 * because this class never assigns them. A failed or empty lookup reports null straight to the
 * callback. Otherwise the result arrives through the calls object's AsthmaWeatherCallback.
 */
package com.soltalix;

import android.location.Location;

import eu.soltavia.MainApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class AsthmaWeatherLocationCallback implements MainApplication.LocationCallback {

    AccuWeatherAPICalls.OnAsthmaWeatherReadyCallBack callback;
    AccuWeatherAPICalls calls;

    @Override
    public void onLocation(Location location) {
        HashMap<String, String> params = new HashMap<>();
        // Formatting with Locale.US keeps a dot as the decimal separator, so a position is sent as
        // 52.500000,13.400000 rather than with commas under locales that write decimals that way.
        params.put("q",
                String.format(Locale.US, "%f,%f", location.getLatitude(),
                        location.getLongitude()));
        params.put("apikey",
                "YOUR_API_KEY");
        calls.api.getLocalization(params).enqueue
                (new Callback<AccuWeatherLocalization>() {
                    @Override
                    public void onFailure(Call<AccuWeatherLocalization> call, Throwable t) {
                        callback.onAsthmaWeatherReady(null);
                    }

                    @Override
                    public void onResponse(Call<AccuWeatherLocalization> call, Response<AccuWeatherLocalization> response) {
                        if (response == null || response.body() == null) {
                            callback.onAsthmaWeatherReady(null);
                            return;
                        }

                        AccuWeatherAPICalls.setLocationKey(calls, Integer.valueOf(response.body().getKey()));

                        HashMap<String, String> params = new HashMap<>();
                        params.put("apikey",
                                "YOUR_API_KEY");
                        params.put("details", "true");
                        // Only the bare language code is sent here, such as en, unlike the
                        // hyphenated full locale used when fetching current conditions directly.
                        params.put("language", Locale.getDefault().getLanguage());

                        // This must be assigned before the call is enqueued, because
                        // AsthmaWeatherCallback reports through this field and does not hold the
                        // callback itself.
                        calls.asthmaWeatherCallback = callback;
                        Call<List<AsthmaWeather>> asthmaWeatherCall =
                                calls.api.getAsthmaWeather(AccuWeatherAPICalls.getLocationKey(calls),
                                params);
                        asthmaWeatherCall.enqueue(
                                calls.new AsthmaWeatherCallback());

                    }
                });
    }
}
