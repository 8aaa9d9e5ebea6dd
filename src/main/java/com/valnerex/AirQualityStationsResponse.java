/*
 * Gson model whose stations list comes from the JSON "data" array and is null when the key is
 * absent.
 */
package com.valnerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AirQualityStationsResponse {

	@SerializedName("data")
	@Expose
	private List<Datum> stations = null;

}
