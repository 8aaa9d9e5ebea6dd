/*
 * Produces an asthma risk prediction for the current user and place and publishes it through
 * result as a loading, success or error Resource. refresh starts a worker thread that loads the
 * profile. A chain of callbacks then fetches location, current weather, forecast and air quality,
 * storing each value in an AtomicReference before requesting the next. When air quality arrives,
 * AirQualityCallback starts requestPrediction on another thread, which posts the readings as JSON
 * and turns the reply into a UsageSnapshot. uploadEvent later saves the last reply and risk level
 * as an event.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soltalix.AccuWeatherAPICalls;
import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.soltalix.AirAndPollen;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;
import com.valnerex.Iaqi;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import eu.soltavia.MainApplication;
import eu.soltavia.entities.AsthmaAiResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsthmaAiViewModel extends AndroidViewModel {

    /**
     * The four references are filled one by one by the callback chain and read together on the
     * prediction thread, and requestPrediction refuses to run unless all four are set.
     */
    private final AtomicReference<Location> location = new AtomicReference<>();

    private final AtomicReference<AccuWeatherCurrentCondition> condition = new AtomicReference<>();

    private final AtomicReference<AccuWeatherForecast> forecast = new AtomicReference<>();

    private final AtomicReference<CurrentAirQuality> airQuality = new AtomicReference<>();

    /**
     * Every write uses postValue, so values set on worker threads reach observers on the main
     * thread.
     */
    private final MutableLiveData<Resource<UsageSnapshot>> result = new MutableLiveData<>();

    private final FirebaseAnalytics analytics;

    /**
     * Replaced in onProfileReady by a stored device address and sent as the mac field of the
     * request.
     */
    private String macAddress = "";

    private String userId;

    /**
     * Holds the last reply after generation_date and location_string have been spliced in, and
     * uploadEvent stores it as the event JSON.
     */
    private String responseJson;

    /**
     * Both API clients are created in onProfileReady, so the fetch chain only works after a
     * profile has loaded.
     */
    private AccuWeatherAPICalls weatherApi;

    private AQICNAPICalls airQualityApi;

    /**
     * Predicted percentage from the last successful reply, used for the event title in
     * uploadEvent, and 0 until then.
     */
    int riskLevel;

    public AsthmaAiViewModel(Application application) {
        super(application);
        analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * These package-level static accessors let AirQualityCallback, a separate class, reach the
     * private airQuality and result fields and start the prediction.
     */
    static AtomicReference<CurrentAirQuality> getAirQualityOf(AsthmaAiViewModel viewModel) {
        return viewModel.airQuality;
    }

    static MutableLiveData<Resource<UsageSnapshot>> getResultOf(AsthmaAiViewModel viewModel) {
        return viewModel.result;
    }

    static void onAirQualityReady(AsthmaAiViewModel viewModel) {
        viewModel.startPrediction();
    }

    /**
     * The OkHttp execute call blocks until the reply arrives, so it runs on its own Thread.
     */
    private void startPrediction() {
        new Thread(this::requestPrediction).start();
    }

    /**
     * Reverse-geocodes the fix to one address and returns its locality, or the admin area when the
     * locality is null or empty. A null location, an IOException or no results all give null.
     */
    private String getCityName(Location location) {
        if (location == null) {
            return null;
        }

        Geocoder gcd = new Geocoder(getApplication(), Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            return null;
        }
        if (addresses == null || addresses.isEmpty()) {
            return null;
        } else {
            String locality = addresses.get(0).getLocality();
            return locality == null || locality.isEmpty() ? addresses.get(0).getAdminArea() : locality;
        }
    }

    private void requestPrediction(){
        // Any missing input, such as air quality cleared by a failed query, ends the attempt with
        // an error whose cause is null.
        if (location.get() == null || condition.get() == null || airQuality.get() == null || forecast.get() == null) {
            Log.e("AsthmaAiViewModel", "Some of the conditions are null");
            result.postValue(new Resource<UsageSnapshot>().setError(null));
            return;
        }

        // A new client is built for each call, with a 10 second connect limit and a 30 second read
        // limit, and a timeout surfaces as the IOException handled below.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Response response = null;

        // reading values from air quality and forecast
        Iaqi iaqi = airQuality.get().getData().getIaqi();
        // The index arrives as a string. A value of "-" is sent as 0, and anything else is written
        // unquoted into the JSON.
        String airIndex = airQuality.get().getData().getAqi();

        int ragweed=0;
        int grass=0;
        int mold=0;
        int tree=0;

        // Only the first daily forecast is read. Entries are matched by exact name, other names
        // are skipped, and a pollen type missing from the list stays 0.
        for(AirAndPollen i :forecast.get().getDailyForecasts().get(0).getAirAndPollen()){
            switch (i.getName()){
                case "Mold":
                    mold = i.getValue() - 1; // pollen levels are shifted down by one
                    break;
                case "Grass":
                    grass = i.getValue() - 1;
                    break;
                case "Ragweed":
                    ragweed = i.getValue() - 1;
                    break;
                case "Tree":
                    tree = i.getValue() - 1;
                    break;
            }
        }

        // Each missing pollutant becomes 0. The int casts on the coordinates truncate toward zero,
        // so 52.7 becomes 52 and -3.9 becomes -3. The date field is the location fix time in
        // milliseconds.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                "{\"data\":{" +
                           "\"userId\":\"" + userId + "\"," +
                           "\"so2\":" + (iaqi.getSo2() != null ? iaqi.getSo2().getValue().intValue() : 0) + "," +
                           "\"pressure\":" + condition.get().getPressure().getMetric().getValue().intValue() + "," +
                           "\"windDirections\":" + condition.get().getWind().getDirection().getDegrees() + "," +
                           "\"windSpeed\":" + condition.get().getWind().getSpeed().getMetric().getValue().intValue() + "," +
                           "\"tree\":" + tree + "," +
                           "\"airQuality\":" + (airIndex.equals("-") ? 0 : airIndex) + "," +
                           "\"no2\":" + (iaqi.getNo2() != null ? iaqi.getNo2().getValue().intValue() : 0) + "," +
                           "\"pm25\":" + (iaqi.getPm25() != null ? iaqi.getPm25().getValue().intValue() : 0) + "," +
                           "\"latitude\":" + (int)location.get().getLatitude() + "," +
                           "\"humidity\":" + condition.get().getRelativeHumidity() + "," +
                           "\"date\":" + location.get().getTime() + "," +
                           "\"mac\":" + "\"" + macAddress + "\"" + "," +
                           "\"o3\":" + (iaqi.getO3() != null ? iaqi.getO3().getValue().intValue() : 0) + "," +
                           "\"longitude\":" + (int)location.get().getLongitude() + "," +
                           "\"ragweed\":" + ragweed + "," +
                           "\"grass\":" + grass + "," +
                           "\"pm10\":" + (iaqi.getPm10() != null ? iaqi.getPm10().getValue().intValue() : 0) + "," +
                           "\"dateAdded\":" + 0 + "," +
                           "\"temp\":" + condition.get().getTemperature().getMetric().getValue().intValue() + "," +
                           "\"mold\":" + mold +
                        "}}");

        // The eu.soltavia.url.ai system property overrides the endpoint, and the built-in address
        // is used otherwise.
        Request request = new Request.Builder()
                .url(System.getProperty("eu.soltavia.url.ai", "https://api.example/predict_for_mac"))
                .post(requestBody)
                .addHeader("content-type", "application/json")
                .build();

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.e("AsthmaAiViewModel", "Error executing the query");
            result.postValue(new Resource<UsageSnapshot>().setError(e));
            return;
        }

        if (response.body() == null) {
            result.postValue(new Resource<UsageSnapshot>().setError(null));
            return;
        }

        // Non-2xx replies log the status code and close the body before returning, which releases
        // the connection.
        if (!response.isSuccessful()) {
            Log.e("AsthmaAiViewModel", "Prediction request unsuccessful: " + response.code());
            result.postValue(new Resource<UsageSnapshot>().setError(null));
            response.body().close();
            return;
        }

        try {
            responseJson = response.body().string();
            String cityName = getCityName(location.get());
            // Splices two fields in after the first character, so {"p":5} becomes
            // {"generation_date": <now ms>, "location_string": "<city>", "p":5}. A null city is
            // written as the text null in quotes. An empty reply makes charAt(0) throw the
            // StringIndexOutOfBoundsException caught below.
            responseJson = responseJson.charAt(0) +
                    "\"generation_date\": " + new Date().getTime() + ", " +
                    "\"location_string\": \"" + cityName + "\", " +
                    responseJson.substring(1);
            Gson gson = new Gson();
            AsthmaAiResponse serverResponse = gson.fromJson(responseJson, AsthmaAiResponse.class);
            riskLevel = serverResponse.getPredictedPercentage();

            result.postValue(new Resource<UsageSnapshot>().setSuccess(new UsageSnapshot(
                    serverResponse.getPredictedPercentage(),
                    serverResponse.getLocationString(),
                    serverResponse.getGenerationDate(),
                    serverResponse.getTopRiskFactors())));
        } catch (IOException | JsonSyntaxException | StringIndexOutOfBoundsException e) {
            // Read, JSON and splice failures all post the exception as the error cause.
            Log.e("AsthmaAiViewModel", "Parsing response unsuccessful");
            result.postValue(new Resource<UsageSnapshot>().setError(e));
            response.body().close();
            return;
        }

        response.body().close();
    }

    /**
     * Last link of the fetch chain: it stores the forecast and requests air quality for the same
     * location, handing control to AirQualityCallback.
     */
    private void onForecastReady(Location receivedLocation, AccuWeatherForecast receivedForecast) {
        forecast.set(receivedForecast);

        airQualityApi.requestCurrentAirQuality(receivedLocation, new AirQualityCallback(this));
    }

    private void onCurrentConditionReady(Location receivedLocation,
                                         AccuWeatherCurrentCondition receivedCondition) {
        // Stores the condition, then requests the forecast while the lambda carries the location
        // forward.
        condition.set(receivedCondition);
        weatherApi.fetchForecast((
                forecast) -> onForecastReady(receivedLocation, forecast)
        );
    }

    private void onLocationReady(Location receivedLocation, int locationKey) {
        // Stored first so that requestPrediction can read it later.
        location.set(receivedLocation);

        weatherApi.fetchCurrentCondition(
                (condition -> onCurrentConditionReady(receivedLocation, condition))
        );
    }

    private void onProfileReady(MainApplication context, ProfilesDO profile) {
        userId = profile.getUserId();

        String blueAddress = Prefs.getBlueDeviceAddress(context);
        String redAddress = Prefs.getRedDeviceAddress(context);

        // The blue address wins over the red one. If both are empty, macAddress keeps whatever
        // value it already had.
        if (!blueAddress.isEmpty()) {
            macAddress = blueAddress;
        } else if (!redAddress.isEmpty()) {
            macAddress = redAddress;
        }

        weatherApi = new AccuWeatherAPICalls(context);
        airQualityApi = new AQICNAPICalls(context);

        weatherApi.fetchLocationKey((location, locationId) -> onLocationReady(location, locationId));
    }

    /**
     * Posts loading at once so observers can show progress, then waits 500 ms before asking for
     * the profile. An interrupt during the wait ends the refresh with an error.
     */
    private void loadProfile() {
        result.postValue(new Resource<UsageSnapshot>().setLoading());

        final int sleepTime = 500;

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            result.postValue(new Resource<UsageSnapshot>().setError(e));
            return;
        }

        MainApplication context = (MainApplication)getApplication();

        context.getProfile(
                (profile -> onProfileReady(context, profile))
        );
    }

    /**
     * A null event is ignored; otherwise it is saved through DatabaseMigrations.
     */
    private static void sendEvent(EventDO event) {
        if (event == null) {
            return;
        }

        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    /**
     * Parses JSON supplied by the caller, without the splice done in requestPrediction, and posts
     * it as a success. Malformed JSON posts the exception as an error.
     */
    public void parseResponse(String responseJson) {
        AsthmaAiResponse response;

        try {
            Gson gson = new Gson();
            response = gson.fromJson(responseJson, AsthmaAiResponse.class);
        } catch (JsonSyntaxException e) {
            result.postValue(new Resource<UsageSnapshot>().setError(e));
            return;
        }

        result.postValue(new Resource<UsageSnapshot>().setSuccess(new UsageSnapshot(
                response.getPredictedPercentage(),
                response.getLocationString(),
                response.getGenerationDate(),
                response.getTopRiskFactors())));
    }

    public void logEvent(String eventName, Bundle parameters) {
        analytics.logEvent(eventName, parameters);
    }

    /**
     * loadProfile sleeps and waits on callbacks, so it runs on a new Thread and not on the
     * caller's.
     */
    public void refresh() {
        new Thread(this::loadProfile).start();
    }

    /**
     * Builds an event from the last prediction. A riskLevel of 37 gives the title "37%". Before
     * any prediction the title is "0%" and the JSON is null.
     */
    public void uploadEvent() {
        EventDO event = new EventDO();

        event.setDate((double)(new Date().getTime()));
        event.setUserId(userId);
        event.setTitle(riskLevel + "%");
        event.setJson(responseJson);
        event.setType(3.0);

        // sendEvent is the callback, and it passes any non-null event on to DatabaseMigrations.
        DataSyncManager.getInstance((MainApplication)getApplication()).saveEvent(event,
                (e) -> sendEvent(e));
    }

    public LiveData<Resource<UsageSnapshot>> getResult() {
        return result;
    }
}
