/*
 * Sends the same feed query as requestCurrentAirQuality whenever a location arrives, reusing the
 * api and listener held by the calls object.
 */
package com.valnerex;

import android.location.Location;

import eu.soltavia.MainApplication;

import java.util.HashMap;
import java.util.Locale;

/*
 * Queries the current air quality for a received location.
 */
class AQICNAPICallsLocationCallback implements MainApplication.LocationCallback {
	/**
	 * Must be assigned before onLocation runs, because its api and readyCallback are read there.
	 */
	AQICNAPICalls calls;

	@Override public void onLocation(Location location) {
		calls.location = location;
		// Token for VALNEREX api
		HashMap<String, String> params = new HashMap<>();
		params.put("token", "YOUR_VALNEREX_TOKEN");
		// calls.new binds the callback to that instance. The listener is read now, so a later
		// change to calls.readyCallback does not affect this request.
		calls.api.getFeed(String.format(Locale.US, "geo:%f;%f", location.getLatitude(),
				location.getLongitude()), params).enqueue(calls.new CurrentConditionCallback(location, calls.readyCallback));
	}
}
