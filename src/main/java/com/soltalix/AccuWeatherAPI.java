package com.soltalix;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

/**
 * Weather service calls. The location key found by getLocalization fills {locationKey}, and every
 * entry of params (apikey, details, metric, language, q) becomes a query parameter.
 */
public interface AccuWeatherAPI {

    @GET("locations/v1/cities/geoposition/search")
    Call<AccuWeatherLocalization> getLocalization(@QueryMap Map<String, String> params);

    @GET("currentconditions/v1/{locationKey}")
    Call<List<AccuWeatherCurrentCondition>> getCurrentConditions(@Path("locationKey") int locationKey, @QueryMap Map<String, String> params);

    @GET("forecasts/v1/daily/1day/{locationKey}")
    Call<AccuWeatherForecast> getDailyForecast(@Path("locationKey") int locationKey, @QueryMap Map<String, String> params);

    @GET("forecasts/v1/hourly/1hour/{locationKey}")
    Call<List<HourlyForecast>> getHourlyForecast(@Path("locationKey") int locationKey, @QueryMap Map<String, String> params);

    @GET("indices/v1/daily/1day/{locationKey}/asthma")
    Call<List<AsthmaWeather>> getAsthmaWeather(@Path("locationKey") int locationKey, @QueryMap Map<String, String> params);
}
