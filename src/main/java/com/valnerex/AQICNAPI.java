package com.valnerex;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import retrofit2.Call;

import java.util.Map;

/**
 * The geo argument fills {geo} in the path as given, and every entry of params becomes a query
 * parameter.
 */
public interface AQICNAPI {
    /**
     * Specify a geo-location to request the API
     * @param geo location in the form geo:latitude;longitude
     * @param params use this parameter to pass flags for the query. Key = "token" and Value = given token
     * @return CurrentAirQuality entity
     */
    @GET("/feed/{geo}/")
    Call<CurrentAirQuality> getFeed(@Path("geo") String geo, @QueryMap Map<String, String> params);

}
