/*
 * Receives the result of a current air quality request and passes it, together with the forecast
 * and current condition gathered earlier, to PuffSaveLocationCallback so the second save of the
 * puffs can finish.
 */
package eu.soltavia.activities;

import android.location.Location;

import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;

class AirQualityCallback implements AQICNAPICalls.OnAirQualityReadyCallBack {

    private final PuffSaveLocationCallback parent;
    private final AccuWeatherForecast forecast;
    private final AccuWeatherCurrentCondition condition;

    AirQualityCallback(PuffSaveLocationCallback parent, AccuWeatherForecast forecast, AccuWeatherCurrentCondition condition) {
        this.parent = parent;
        this.forecast = forecast;
        this.condition = condition;
    }

    @Override
    public void onQueryFailed(Location location) {
        // A failed query still completes the save, with null air quality, so the puffs are stored
        // with only the weather data.
        PuffSaveLocationCallback.completeWithConditions(parent, null, forecast, condition);
    }

    @Override
    public void onAirQualityReady(CurrentAirQuality currentAirQuality, Location location) {
        PuffSaveLocationCallback.completeWithConditions(parent, currentAirQuality, forecast, condition);
    }
}
