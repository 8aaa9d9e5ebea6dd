package com.soltalix;

import android.location.Location;

import eu.soltavia.MainApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class allows to make calls with AccuWeatherAPI at the same time getting
 * current location key.
 * It already have api and provides callbacks.
 */
public class AccuWeatherAPICalls {

    /**
     * Callback interface for weatherReady state.
     */
    public interface OnWeatherReadyCallBack {

        /**
         * Called when forecast, currentCondition and hourlyForecast is ready.
         * Depends on exist or not of these objects they can be null.
         *
         * @param accuWeatherForecast    Forecast if exist or null
         * @param accuWeatherCurrentCondition    CurrentCondition if exist or null
         * @param hourlyForecast    HourlyForecast if exist or null
         */
        void onWeatherReady(AccuWeatherForecast accuWeatherForecast, AccuWeatherCurrentCondition accuWeatherCurrentCondition,
                            HourlyForecast hourlyForecast);
    }

    /**
     * Callback interface for onAsthmaWeatherReady state.
     */
    public interface OnAsthmaWeatherReadyCallBack {

        /**
         * Called when AsthmaWeather is ready.
         * AsthmaWeather can be null if no access with server.
         *
         * @param asthmaWeather    AsthmaWeather if exist or null
         */
        void onAsthmaWeatherReady(AsthmaWeather asthmaWeather);
    }
    
    /**
     * Callback interface for onCurrentConditionReady state.
     */
    public interface OnCurrentConditionReady {

        /**
         * Called when AccuWeatherCurrentCondition is ready.
         * AccuWeatherCurrentCondition can be null if no access with server.
         *
         * @param accuWeatherCurrentCondition    AccuWeatherCurrentCondition if exist or null
         */
        void onCurrentConditionReady(AccuWeatherCurrentCondition accuWeatherCurrentCondition);
    }

    /**
     * Callback interface for onForecastReady state.
     */
    public interface OnForecastReady {

        /**
         * Called when AccuWeatherForecast is ready.
         * AccuWeatherForecast can be null if no access with server.
         *
         * @param accuWeatherForecast    AccuWeatherForecast if exist or null
         */
        void onForecastReady(AccuWeatherForecast accuWeatherForecast);
    }
    
    /**
     * Declares no methods, so an implementation receives no calls from this class.
     */
    public interface OnHourlyForecastReady {
    }

    /**
     * Callback interface for onLocationKeyReady state.
     */
    public interface OnLocationKeyReady {

        /**
         * Called when location key is ready.
         * Location can be null if it is not available.
         *
         * @param location    Current location.
         * @param locationKey    Location key. If returned 0 than some errors occurred.
         */
        void onLocationKeyReady(Location location, int locationKey);
    }

    /**
     * Field indicates that must be fetched hourly forecast.
     */
    private boolean fetchHourly = false;

    /**
     * Weather API which can communicate with server, parse and return result.
     */
    AccuWeatherAPI api = new Retrofit.Builder().baseUrl(System.getProperty("eu.soltavia.url.weather", "https://dataservice.soltalix.com"))
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(AccuWeatherAPI.class);

    /**
     * Callback for weather ready.
     */
    OnWeatherReadyCallBack weatherReadyCallback;

    /**
     * Callback for asthma weather ready.
     */
    OnAsthmaWeatherReadyCallBack asthmaWeatherCallback;

    /**
     * Stored currentCondition if exist.
     */
    AccuWeatherCurrentCondition currentCondition;

    /**
     * Stored forecast if exist.
     */
    AccuWeatherForecast forecast;

    /**
     * Stored hourly forecast if exist.
     */
    HourlyForecast hourlyForecast;

    /**
     * Current location key.
     */
    private int locationKey;

    /**
     * Application which have location update and provide location updates.
     */
    private MainApplication application;
    
    /**
     * Constructor which takes the application for aquiring current location.
     * @param application    The 'MainApplication' who must give current location if exist.
     */
    public AccuWeatherAPICalls(MainApplication application) {
        // Only fetchLocationKey uses the application, to ask it for the current location.
        this.application = application;
    }

    /**
     * Returns the stored location key to callbacks outside this class.
     */
    static int getLocationKey(AccuWeatherAPICalls calls) {
        // Static package-level accessors let the location callbacks in this package read and write
        // the private key.
        return calls.locationKey;
    }

    /**
     * Stores the location key for callbacks outside this class.
     */
    static void setLocationKey(AccuWeatherAPICalls calls, int locationKey) {
        // Every later fetch reads the field at call time, so a key stored here is used by all
        // following requests on this instance.
        calls.locationKey = locationKey;
    }

    /**
     * Callback for forecast fetching. It inform when fetching forecast is ready.
     */
    private class ForecastCallback implements Callback<AccuWeatherForecast> {

        /**
         * Called if a call is failed.
         *
         * @param call Current call.
         * @param t    The interrupting error.
         */
        @Override
        public void onFailure(Call<AccuWeatherForecast> call, Throwable t) {
            // Ends the weather chain. The condition field is from this run or null; the hourly
            // field may hold a value from an earlier run, since failures never clear it.
            weatherReadyCallback.onWeatherReady(null, currentCondition,
                    hourlyForecast);
        }

        /**
         * Called when server responded.
         *
         * @param call     Current call.
         * @param response Current response.
         */
        @Override
        public void onResponse(Call<AccuWeatherForecast> call, Response<AccuWeatherForecast> response) {
            // Retrofit gives a null body for unsuccessful responses, so this can overwrite an
            // earlier forecast with null.
            forecast = response.body();
            // Usual end of the chain: localization, current condition, optional hourly, daily,
            // then this callback.
            weatherReadyCallback.onWeatherReady(forecast, currentCondition, hourlyForecast);
        }
    }

    /**
     * Callback for asthmaWeather ready.
     */
    class AsthmaWeatherCallback implements Callback<List<AsthmaWeather>> {

        /**
         * Called if a call is failed.
         *
         * @param call Current call.
         * @param t    The interrupting error.
         */
        @Override
        public void onFailure(Call<List<AsthmaWeather>> call, Throwable t) {
            // Failures map to null. The receiver is whichever callback is stored in
            // asthmaWeatherCallback when this runs.
            asthmaWeatherCallback.onAsthmaWeatherReady(null);
        }

        /**
         * Called when result from server return.
         * Ready asthma weather sends to readyCallback.
         *
         * @param call Current call.
         * @param response Current response.
         */
        @Override
        public void onResponse(Call<List<AsthmaWeather>> call, Response<List<AsthmaWeather>> response) {
            if (response.body() != null) {
            // Only the first list element is passed on.
            asthmaWeatherCallback.onAsthmaWeatherReady(response.body().get(0));
            } else {
                asthmaWeatherCallback.onAsthmaWeatherReady(null);
            }
        }

    }

    /**
     * Callback for currentCondition ready.
     */
    private class CurrentConditionCallback implements Callback<List<AccuWeatherCurrentCondition>> {

        /**
         * Called if a call is failed.
         * Then fetches hourly forecast if fetchHourly is true, otherwise DailyForecast.
         *
         * @param call Current call.
         * @param t    The interrupting error.
         */
        @Override
        public void onFailure(Call<List<AccuWeatherCurrentCondition>> call, Throwable t) {
            // A failed condition request does not stop the chain. The forecast is still fetched
            // and the stored condition stays as it was.
            if(fetchHourly) {
                fetchHourlyForecast();
            } else {
                fetchDailyForecast();
            }
        }

        /**
         * Called if server response with success.
         * Than try to fetch hourlyForecast. If fetchHourly not true than call DailyForecast
         *
         * @param call Current call.
         * @param response Current response.
         */
        @Override
        public void onResponse(Call<List<AccuWeatherCurrentCondition>> call, Response<List<AccuWeatherCurrentCondition>> response) {
            if (response.body() != null) {
                // Only the first element is kept. A missing body leaves the previous value in
                // place.
                currentCondition = response.body().get(0);
            }
            if(fetchHourly) {
                fetchHourlyForecast();
            } else {
                fetchDailyForecast();
            }

        }
    }

    /**
     * Callback for hourly forecast ready.
     */
    private class HourlyForecastCallback implements Callback<List<HourlyForecast>> {

        /**
         * Called if a call is failed.
         * If HourlyForecast cann't be fetched than must call DailyForecast
         *
         * @param call Current call.
         * @param t    The interrupting error.
         */
        @Override
        public void onFailure(Call<List<HourlyForecast>> call, Throwable t) {
             // A failed hourly request still goes on to the daily forecast, so
             // weatherReadyCallback is still reached.
             fetchDailyForecast();
        }

        /**
         * Called when server responded.
         * After that, must call DailyForecast.
         *
         * @param call Current call.
         * @param response Current response.
         */
        @Override
        public void onResponse(Call<List<HourlyForecast>> call, Response<List<HourlyForecast>> response) {
            if (response.body() != null) {
                hourlyForecast = response.body().get(0);
            }
            // Daily forecast is fetched last in both branches, making ForecastCallback the end of
            // this path.
            fetchDailyForecast();

        }
    }

    /**
     * Fetches current condition for the last location key.
     *
     * @param callback Reserved for state when currentCondition is ready.
     */
    public void fetchCurrentCondition(final OnCurrentConditionReady callback) {
        // Uses locationKey as it is now. Before any key has been stored it is 0, the value
        // OnLocationKeyReady uses for errors.
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey",
        "YOUR_API_KEY");
        params.put("details", "true");
        // Turns the default locale into a lowercase tag, e.g. en_US becomes en-us.
        params.put("language",
                Locale.getDefault().toString().replace("_", "-").toLowerCase());

        Call<List<AccuWeatherCurrentCondition>> result =
                api.getCurrentConditions(locationKey,
                        params);

        result.enqueue(new Callback<List<AccuWeatherCurrentCondition>>() {
            @Override
            public void onFailure(Call<List<AccuWeatherCurrentCondition>> call,
                                  Throwable t) {
                // This path reports straight to the caller and does not touch the stored
                // currentCondition.
                callback.onCurrentConditionReady(null);

            }

            @Override
            public void onResponse(Call<List<AccuWeatherCurrentCondition>> call,
                                   Response<List<AccuWeatherCurrentCondition>> response) {
                if (response.body() != null) {
                    // Only the first element of the returned list is reported.
                    callback.onCurrentConditionReady(response.body().get(0));
                } else {
                    callback.onCurrentConditionReady(null);
                }

            }
        });

    }

    /**
     * Fetches forecast for the last location key.
     *
     * @param callback Reserved for state when forecast is ready.
     */
    public void fetchForecast(final OnForecastReady callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey",
                "YOUR_API_KEY");
        params.put("details", "true");
        // Unlike fetchCurrentCondition, metric units are requested here.
        params.put("metric", "true");
        params.put("language",
                Locale.getDefault().toString().replace("_", "-").toLowerCase());

                // Same endpoint as fetchDailyForecast, but the result goes to the caller and is
                // not stored in forecast.
                Call<AccuWeatherForecast> result =
                    api.getDailyForecast(locationKey, params);
            

        result.enqueue(new Callback<AccuWeatherForecast>() {

            @Override
            public void onFailure(Call<AccuWeatherForecast> call,
                                  Throwable t) {
                callback.onForecastReady(null);

            }

            @Override
            public void onResponse(Call<AccuWeatherForecast> call,
                                   Response<AccuWeatherForecast> response) {
                if (response.body() != null) {
                    callback.onForecastReady(response.body());
                } else {
                    callback.onForecastReady(null);
                }


            }
        });
    }
    
    /**
     * Fetches hourly forecast, then daily forecast.
     */
    public void fetchHourlyForecast() {
        // Public entry into the tail of the chain. It always goes on to fetchDailyForecast, so
        // weatherReadyCallback must be set first. No language parameter is sent.
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey",
                "YOUR_API_KEY");
        params.put("details", "true");
        params.put("metric", "true");
        api.getHourlyForecast(
                locationKey,params).enqueue(new HourlyForecastCallback());
    }

    /**
     * Fetches dailyForecast.
     */
    private void fetchDailyForecast() {
        // Sends no language parameter, unlike fetchForecast.
        HashMap<String, String> params = new HashMap<>();
        params.put("apikey",
                "YOUR_API_KEY");
        params.put("details", "true");
        params.put("metric", "true");
        api.getDailyForecast(
                locationKey,params).enqueue(new ForecastCallback());
    }

    /**
     * Fetches current location and return location and location key in callback.
     *
     * @param callback Reserved for state when locationKey is ready.
     */
    public void fetchLocationKey(OnLocationKeyReady callback) {
        // The key found for the location is stored on this instance before the callback receives
        // it.
        application.getLastKnownLocation(new LocationKeyCallback(this, callback));
    }

    /**
     * Callback for fetching localization after location ready.
     */
    class LocalizationCallback implements Callback<AccuWeatherLocalization> {
        /**
         * A failed lookup ends the chain at once with all three values null.
         */
        @Override
        public void onFailure(Call<AccuWeatherLocalization> call, Throwable t) {
            weatherReadyCallback.onWeatherReady(null, null, null);
        }
        @Override
        public void onResponse(Call<AccuWeatherLocalization> call,
                               Response<AccuWeatherLocalization> response) {
            // A missing body ends the chain the same way, and return stops any further request
            // from being built.
            if(response.body() == null) {
                weatherReadyCallback.onWeatherReady(null, null, null);
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("apikey",
                    "YOUR_API_KEY");
            params.put("details", "true");
            // Integer.valueOf throws NumberFormatException if the key is null or not a decimal
            // number.
            Call<List<AccuWeatherCurrentCondition>> currentConditionCall =  api.getCurrentConditions(Integer.valueOf(response.body().getKey()),
                    params);
            CurrentConditionCallback callback = new CurrentConditionCallback();

            // Stored before enqueue so the hourly and daily requests started by
            // CurrentConditionCallback use this key, not the previous one.
            locationKey = Integer.valueOf(response.body().getKey());
            currentCondition = null;
            currentConditionCall.enqueue(callback);
        }
    }

}
