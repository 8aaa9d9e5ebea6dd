/*
 * Builds a Retrofit client for the air-quality feed and sends current-condition queries for a
 * location. Each request formats the location as geo:lat;lon, adds the token query parameter and
 * enqueues a call. The call's CurrentConditionCallback keeps that request's own location and
 * listener. The listener gets the parsed reply when its status is "ok", null data otherwise, and
 * onQueryFailed when the call itself fails.
 */
package com.valnerex;

import android.location.Location;

import eu.soltavia.MainApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.HashMap;
import java.util.Locale;

/**
 * Only one location and one ready callback are held at a time. Each answer is still sent to the
 * location and callback given with its own request.
 */
public class AQICNAPICalls {
	AQICNAPI api;
	Location location; // Query location (intermediate)
	OnAirQualityReadyCallBack readyCallback;
	OnAirQualityStationsReadyCallBack stationsCallback;
	private MainApplication application;

	public AQICNAPICalls(MainApplication application) {
		// The base URL comes from the system property eu.soltavia.url.airquality when it is set,
		// otherwise from the built-in default. Gson converts the JSON replies into the model
		// classes of this package.
		this.api = new Retrofit.Builder().baseUrl(System.getProperty("eu.soltavia.url.airquality", "https://api.waqi.info"))
				.addConverterFactory(GsonConverterFactory.create()).build().create(AQICNAPI.class);
		this.application = application;
	}

	public void requestCurrentAirQuality(Location location, OnAirQualityReadyCallBack callback) {

		// Callback and location saved to be included as result of query
		this.location = location;
		this.readyCallback = callback;

		// Token for VALNEREX api
		HashMap<String, String> params = new HashMap<>();
		params.put("token", "YOUR_VALNEREX_TOKEN");

		// Locale.US keeps a dot as the decimal separator whatever the device language is. %f
		// prints six decimals, so latitude 48.2 and longitude 16.37 become
		// geo:48.200000;16.370000.
		api.getFeed(String.format(Locale.US, "geo:%f;%f", location.getLatitude(),
				location.getLongitude()), params).enqueue(new CurrentConditionCallback(location, callback));

	}

	/**
	 * Reads the shared stationsCallback field when a reply arrives. Retrofit gives a null body for
	 * a non-success HTTP reply, and a failed call also passes null, so the listener must handle
	 * null.
	 */
	private class AirQualityStationsCallback implements Callback<AirQualityStationsResponse> {

		@Override public void onResponse(Call<AirQualityStationsResponse> call,
				Response<AirQualityStationsResponse> stationsResponse) {
			stationsCallback.onStationsReady(stationsResponse.body());
		}

		@Override public void onFailure(Call<AirQualityStationsResponse> call, Throwable t) {
			stationsCallback.onStationsReady(null);
		}
	}

	/**
	 * Captures the location and listener at the moment a request is made. A later request that
	 * overwrites the outer fields cannot redirect this answer.
	 */
	class CurrentConditionCallback implements Callback<CurrentAirQuality> {
		private final Location location;
		private final OnAirQualityReadyCallBack readyCallback;

		CurrentConditionCallback(Location location, OnAirQualityReadyCallBack readyCallback) {
			this.location = location;
			this.readyCallback = readyCallback;
		}

		@Override public void onResponse(Call<CurrentAirQuality> call,
				Response<CurrentAirQuality> response) {

			// Use callback to run further app flow
			if (response != null && response.body() != null && response.body().getStatus() != null){
				readyCallback.onAirQualityReady(response.body().getStatus().equals("ok") ? response.body() : null,
					location);
			} else {
				readyCallback.onAirQualityReady(null, location);
			}

		}

		/**
		 * Retrofit calls this on transport errors or when the reply cannot be converted, instead
		 * of onResponse.
		 */
		@Override public void onFailure(Call<CurrentAirQuality> call, Throwable t) {
			readyCallback.onQueryFailed(location);
		}

	}

	/**
	 * onAirQualityReady can receive null data while the location is still set.
	 */
	public interface OnAirQualityReadyCallBack {
		void onAirQualityReady(CurrentAirQuality data, Location location);
		void onQueryFailed(Location location);
	}

	public interface OnAirQualityStationsReadyCallBack {
		void onStationsReady(AirQualityStationsResponse response);
	}

}
