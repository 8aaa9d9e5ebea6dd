/*
 * Receives the air quality query result for an AsthmaAiViewModel. A success stores the reading and
 * starts the prediction, and a failure clears it and posts an error.
 */
package eu.soltavia.utils;

import android.location.Location;
import android.util.Log;

import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;

class AirQualityCallback implements AQICNAPICalls.OnAirQualityReadyCallBack {

    final AsthmaAiViewModel viewModel;

    AirQualityCallback(AsthmaAiViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onQueryFailed(Location location) {
        // Clearing the reading makes the next requestPrediction fail its null check until a fresh
        // reading arrives.
        AsthmaAiViewModel.getAirQualityOf(viewModel).set(null);
        Log.e("AsthmaAiViewModel", "Air quality failed to load");
        AsthmaAiViewModel.getResultOf(viewModel).postValue(
                new Resource<UsageSnapshot>().setError(null));
    }

    @Override
    public void onAirQualityReady(CurrentAirQuality airQuality, Location location) {
        AsthmaAiViewModel.getAirQualityOf(viewModel).set(airQuality);
        AsthmaAiViewModel.onAirQualityReady(viewModel);
    }
}
