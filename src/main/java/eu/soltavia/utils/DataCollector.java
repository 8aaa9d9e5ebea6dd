/*
 * Records a timestamp entry for the current moment and completes it with weather, forecast and
 * air-quality data. collectData reads the user's drug setting and hands off to saveRecord.
 * saveRecord saves a bare TimestampsDO locally, then chains asynchronous location,
 * current-condition, forecast and air-quality requests. Whichever branch ends the chain passes its
 * results to DataSyncManager.saveTimestamps, gives the returned record the first record's id,
 * saves it and calls back. collectData's callback then resets alarms and syncs timestamps before
 * notifying its own caller.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.soltalix.AccuWeatherAPICalls;
import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.TimestampsDO;
import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

import eu.soltavia.MainApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class DataCollector{

    /**
     * Used for preferences and cast to MainApplication for the alarm, sync and service calls, so
     * it must belong to that application.
     */
    private final Context appContext;

    public DataCollector(Context context) {
        this.appContext = context;
    }

    //stores a timestamp record with the current weather data and notifies the callback when done
    public void collectData(CollectionCallback callback) {
        // Start time for the elapsed-time log in the completion callback.
        Date d = new Date();
        final SharedPreferences sharedPreferences = appContext.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

        final MainApplication mainApplication = ((MainApplication) appContext.getApplicationContext());

        // The per-user preferences file is named by the stored userId; the drug setting defaults
        // to -1 when it is absent.
        SharedPreferences userPrefs = appContext.getSharedPreferences(sharedPreferences.getString("userId", ""), Context.MODE_PRIVATE);
        // Records the current time as an automatic entry with no previous sync time.
        saveRecord(0L, Calendar.getInstance().getTime(), userPrefs.getInt("drug", -1), false, new CollectionCallback() {
            @Override
            public void onFinished() {
                // Runs only after the record and its remote data are stored: the client is
                // initialised before the alarm reset and timestamp sync, then the elapsed
                // milliseconds are logged and the caller is notified.
                AWSMobileClient.initializeMobileClientIfNecessary(appContext.getApplicationContext());
                mainApplication.resetAlarms();
                mainApplication.syncTimestamps();
                Date d1 = new Date();
                Log.d("DATACOLLECTING", "Data collected!: time " + (d1.getTime() - d.getTime()));

                callback.onFinished();
            }
        });

    }

    /**
     * Saves a bare record before any remote call, so a local entry exists even if the remote chain
     * never calls back; the enriched record is later saved under the same id.
     */
    private void saveRecord(long lastTimeDataSync, Date currentTimestamp, double drugType, Boolean manual, final CollectionCallback callback){
        final MainApplication mainApplication = (MainApplication) appContext.getApplicationContext();
        final SharedPreferences sharedPreferences = mainApplication.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        final Calendar blueTimeConnectionChanged = Calendar.getInstance();
        final Calendar redTimeConnectionChanged = Calendar.getInstance();
        final Calendar lastTimeAppStarted = Calendar.getInstance();
        // Each missing preference falls back to the current time.
        blueTimeConnectionChanged.setTimeInMillis(sharedPreferences.getLong("blueDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()));
        redTimeConnectionChanged.setTimeInMillis(sharedPreferences.getLong("redDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()));
        lastTimeAppStarted.setTimeInMillis(sharedPreferences.getLong("last_time_opened_app", Calendar.getInstance().getTimeInMillis()));
        final int connectionState;
        // Without a running service the connection state is recorded as -1.
        if(mainApplication.getService() != null){
            connectionState = mainApplication.getService().primaryState;
        }
        else{
            connectionState = -1;
        }

        final DatabaseMigrations databaseMigrations = new DatabaseMigrations();

        final TimestampsDO tdo = new TimestampsDO();

        tdo.setDeleted(false);
        tdo.setTaken(false);

        // The cached identity takes precedence; the stored userId is used only when the cached one
        // is null.
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null){
            tdo.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        }
        else{
            tdo.setUserId(sharedPreferences.getString("userId", null));
        }
        tdo.setLastTimeConnectionStateChanged((double)blueTimeConnectionChanged.getTimeInMillis());
        tdo.setLastTimeAppStarted((double)lastTimeAppStarted.getTimeInMillis());
        tdo.setConnectionState(connectionState);
        tdo.setManualAdd(manual);

        // Each record gets a fresh random puff id.
        tdo.setPuffId(UUID.randomUUID().toString());
        tdo.setDate((double)currentTimestamp.getTime());
        tdo.setDrugType(drugType);
        tdo.setDeleted(false);
        tdo.setTimezone(AppUtils.getTimeZoneOffset());

        // The local save and close run before any network request is issued.
        databaseMigrations.saveTimestamp(tdo);
        databaseMigrations.close();

        final AccuWeatherAPICalls calls = new AccuWeatherAPICalls((MainApplication) appContext.getApplicationContext());
        calls.fetchLocationKey(new AccuWeatherAPICalls.OnLocationKeyReady() {
            @Override
            public void onLocationKeyReady(Location location, int locationKey) {
                // A location key of 0 skips every remote request and saves with null weather,
                // forecast and air quality.
                if(locationKey != 0){
                    calls.fetchCurrentCondition(new AccuWeatherAPICalls.OnCurrentConditionReady() {
                        @Override
                        public void onCurrentConditionReady(final AccuWeatherCurrentCondition currentCondition) {
                            // The forecast is requested only after the current condition arrives,
                            // and air quality only after the forecast, so each later callback can
                            // use the earlier results.
                            calls.fetchForecast(new AccuWeatherAPICalls.OnForecastReady() {
                                @Override
                                public void onForecastReady(final AccuWeatherForecast forecast) {
                                    AQICNAPICalls a = new AQICNAPICalls((MainApplication) appContext.getApplicationContext());
                                    a.requestCurrentAirQuality(location, new AQICNAPICalls.OnAirQualityReadyCallBack() {
                                        @Override
                                        public void onQueryFailed(Location location) {
                                            // A failed air-quality query still saves, passing null
                                            // for air quality.
                                            DataSyncManager.getInstance((MainApplication) appContext.getApplicationContext()).saveTimestamps(forecast, currentCondition, null, currentTimestamp, lastTimeDataSync, drugType, manual, blueTimeConnectionChanged.getTimeInMillis(), lastTimeAppStarted.getTimeInMillis(), connectionState, new DataSyncManager.TimestampsCallback() {
                                                @Override
                                                public void onTimestamps(TimestampsDO t) {
                                                    // Copying the first record's id onto the returned
                                                    // record ties both saves to one record; each branch
                                                    // closes its own migrations helper before calling
                                                    // back.
                                                    t.setId(tdo.getId());
                                                    final DatabaseMigrations migrations = new DatabaseMigrations();
                                                    migrations.saveTimestamps(t);
                                                    migrations.close();
                                                    callback.onFinished();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAirQualityReady(CurrentAirQuality currentAirQuality, Location location) {
                                            DataSyncManager.getInstance((MainApplication) appContext.getApplicationContext()).saveTimestamps(forecast, currentCondition, currentAirQuality, currentTimestamp, lastTimeDataSync, drugType, manual, blueTimeConnectionChanged.getTimeInMillis(), lastTimeAppStarted.getTimeInMillis(), connectionState, new DataSyncManager.TimestampsCallback() {
                                                @Override
                                                public void onTimestamps(TimestampsDO t) {
                                                    t.setId(tdo.getId());
                                                    final DatabaseMigrations migrations = new DatabaseMigrations();
                                                    migrations.saveTimestamps(t);
                                                    migrations.close();
                                                    callback.onFinished();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
                else{
                    DataSyncManager.getInstance((MainApplication) appContext.getApplicationContext()).saveTimestamps(null, null, null, currentTimestamp, lastTimeDataSync, drugType, manual, blueTimeConnectionChanged.getTimeInMillis(), lastTimeAppStarted.getTimeInMillis(), connectionState, new DataSyncManager.TimestampsCallback() {
                        @Override
                        public void onTimestamps(TimestampsDO t) {
                            t.setId(tdo.getId());
                            final DatabaseMigrations migrations = new DatabaseMigrations();
                            migrations.saveTimestamps(t);
                            migrations.close();
                            callback.onFinished();
                        }
                    });
                }
            }
        });
    }

    /**
     * Invoked by the last step of whichever branch the data chain takes.
     */
    public interface CollectionCallback {
        void onFinished();
    }

}
