/*
 * Saves one usage on the device and then sends an enriched copy. execute builds a PuffsDO from the
 * task's fields and picks a drug slot by comparing drugType with the user's stored drug. It bumps
 * the matching application counter, saves the record, broadcasts the change, lets the queue start
 * the next task, and only then calls sendWithLocation. sendWithLocation picks how to enrich the
 * usage by its age. Every branch ends in a DataSyncManager callback that gives the returned puff
 * the local record's id, upserts it and runs onSaved. The queue therefore never waits for the
 * network work.
 */
package app.usage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

import com.soltalix.AccuWeatherAPICalls;
import com.soltalix.AccuWeatherCurrentCondition;
import com.soltalix.AccuWeatherForecast;
import com.valnerex.AQICNAPICalls;
import com.valnerex.CurrentAirQuality;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.TimestampsDO;

import eu.soltavia.MainApplication;
import eu.soltavia.utils.Action;
import eu.soltavia.utils.AppUtils;

import io.realm.RealmResults;

import java.util.Date;
import java.util.UUID;

public class SendPuffTask extends UsageTask {
    /**
     * Moment of the usage. It sets the stored date and decides which enrichment path
     * sendWithLocation takes.
     */
    final Date timestamp;
    /**
     * Compared with the user's stored drug setting to choose the counter slot, and stored on the
     * record unchanged.
     */
    final double drugType;
    /**
     * Run after an enriched puff has been upserted, from whichever save callback fires.
     */
    Action onSaved;

    public SendPuffTask(Boolean manualAdd, String mac, UsageQueue queue, long deviceCounter, int faTime, double faUsageTime, Date timestamp, double drugType, Action onSaved) {
        super(manualAdd, mac, deviceCounter, faTime, faUsageTime, queue);
        this.timestamp = timestamp;
        this.drugType = drugType;
        this.onSaved = onSaved;
    }

    // Recent usages are sent with weather and air quality data; older ones use a stored timestamp if one exists.
    private void sendWithLocation(long counterState, Date timestamp, double drugType, Boolean manualAdd, Action onSaved, String mac, int faTime, double faUsageTime, PuffsDO localPuff, long deviceCounter, MainApplication application) {
        // The window is 1000*60*30 = 1,800,000 ms, which is 30 minutes. A usage 10 minutes old
        // takes the live lookup path; one 45 minutes old takes the stored-timestamp path.
        if (new Date().getTime() - timestamp.getTime() <= 1000*60*30) {
            AccuWeatherAPICalls calls = new AccuWeatherAPICalls(application);
            calls.fetchLocationKey(
                    new AccuWeatherAPICalls.OnLocationKeyReady() {
                        @Override
                        public void onLocationKeyReady(Location location, final int key) {
                            // A key of 0 counts as no location key. The usage is then saved with
                            // null forecast, condition and air quality, in the else branch.
                            if (key != 0) {
                                // The lookups are chained: condition, then forecast, then air
                                // quality. Each starts inside the previous callback, so all
                                // earlier results are in scope when saving.
                                calls.fetchCurrentCondition(
                                        new AccuWeatherAPICalls.OnCurrentConditionReady() {
                                            @Override
                                            public void onCurrentConditionReady(final AccuWeatherCurrentCondition condition) {
                                                calls.fetchForecast(new AccuWeatherAPICalls.OnForecastReady() {
                                                    @Override
                                                    public void onForecastReady(final AccuWeatherForecast forecast) {
                                                        AQICNAPICalls airQualityCalls = new AQICNAPICalls(application);
                                                        airQualityCalls.requestCurrentAirQuality(location, new AQICNAPICalls.OnAirQualityReadyCallBack() {

                                                            @Override
                                                            public void onQueryFailed(Location location) {
                                                                // When the air-quality query fails, the usage is
                                                                // still saved with the forecast and condition, and
                                                                // null is passed for air quality.
                                                                DataSyncManager syncManager = DataSyncManager.getInstance(application);
                                                                syncManager.savePuffFromLocation(forecast, condition, null, timestamp, counterState, drugType, manualAdd, mac, faTime, faUsageTime, deviceCounter, new DataSyncManager.PuffCallback() {
                                                                    @Override
                                                                    public void onPuff(PuffsDO puff) {
                                                                        Log.d("findairone", "send usage aq failed");
                                                                        // Copies the local record's id onto the returned
                                                                        // puff so upsertPuff stores it against the record
                                                                        // saved in execute.
                                                                        puff.setId(localPuff.getId());
                                                                        DatabaseMigrations mig = new DatabaseMigrations();
                                                                        mig.upsertPuff(puff);
                                                                        mig.close();
                                                                        onSaved.execute();
                                                                    }
                                                                });
                                                            }



                                                            @Override
                                                            public void onAirQualityReady(CurrentAirQuality airQuality, Location locationFinal) {
                                                                // Normal path: forecast, condition and air quality
                                                                // all go into the saved usage.
                                                                DataSyncManager syncManager = DataSyncManager.getInstance(application);
                                                                syncManager.savePuffFromLocation(forecast, condition, airQuality, timestamp, counterState, drugType, manualAdd, mac, faTime, faUsageTime, deviceCounter, new DataSyncManager.PuffCallback() {
                                                                    @Override
                                                                    public void onPuff(PuffsDO puff) {
                                                                        Log.d("findairone", "send usage all normal");
                                                                        puff.setId(localPuff.getId());
                                                                        DatabaseMigrations mig = new DatabaseMigrations();
                                                                        mig.upsertPuff(puff);
                                                                        mig.close();
                                                                        onSaved.execute();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                            } else {
                                DataSyncManager.getInstance(application).savePuffFromLocation(null, null, null, timestamp, counterState, drugType, manualAdd, mac, faTime, faUsageTime, deviceCounter, new DataSyncManager.PuffCallback() {
                                    @Override
                                    public void onPuff(PuffsDO puff) {
                                        Log.d("findairone", "send location failed");
                                        puff.setId(localPuff.getId());
                                        DatabaseMigrations mig = new DatabaseMigrations();
                                        mig.upsertPuff(puff);
                                        mig.close();
                                        onSaved.execute();
                                    }
                                });
                            }
                        }
                    });
        } else {
            // Older usages look for stored timestamp records within 30 minutes either side. For
            // example, a usage at 12:00 searches 11:30 to 12:30.
            DatabaseMigrations mig = new DatabaseMigrations();
            Date rangeStart = new Date(timestamp.getTime() - (1000*60*30));
            Date rangeEnd = new Date(timestamp.getTime() + (1000*60*30));
            RealmResults<TimestampsDO> nearbyTimestamps = mig.findTimestampsInRange(rangeStart.getTime(), rangeEnd.getTime());
            DataSyncManager syncManager = DataSyncManager.getInstance(application);
            // Only the first match is passed on. With no match, the usage is saved with no weather
            // or air data at all.
            if (nearbyTimestamps != null && nearbyTimestamps.size() > 0 && nearbyTimestamps.first() != null) {
                syncManager.savePuffFromTimestamps(nearbyTimestamps.first(), null, timestamp, counterState, drugType, manualAdd, mac, faTime, faUsageTime, deviceCounter, new DataSyncManager.PuffCallback() {
                    @Override
                    public void onPuff(PuffsDO puff) {
                        Log.d("findairone", "send usage no deviceCounterState");
                        puff.setId(localPuff.getId());
                        DatabaseMigrations mig = new DatabaseMigrations();
                        mig.upsertPuff(puff);
                        mig.close();
                        onSaved.execute();
                    }
                });
            } else {
                syncManager.savePuffFromLocation(null, null, null, timestamp, counterState, drugType, manualAdd, mac, faTime, faUsageTime, deviceCounter, new DataSyncManager.PuffCallback() {
                    @Override
                    public void onPuff(PuffsDO puff) {
                        Log.d("findairone", "send usage no location");
                        puff.setId(localPuff.getId());
                        DatabaseMigrations mig = new DatabaseMigrations();
                        mig.upsertPuff(puff);
                        mig.close();
                        onSaved.execute();
                    }
                });
            }
            // This instance only serves the range query; each save callback opens and closes its
            // own DatabaseMigrations.
            mig.close();
        }
    }

    @Override
    public void execute() {
        MainApplication application = (MainApplication) queue.context.getApplicationContext();
        // Opened for the local save and closed after the database broadcast below.
        DatabaseMigrations mig = new DatabaseMigrations();
        Log.d("findairone", "send usage + counter: " + deviceCounter + " mac " + mac);

        // The local record is built and saved before any network work, so the usage is stored
        // locally whatever happens to the enrichment later.
        PuffsDO localPuff = new PuffsDO();
        localPuff.setDeleted(false);
        localPuff.setTaken(true);
        localPuff.setMacAddress(mac);
        localPuff.setFaTime(faTime);
        localPuff.setFaUsageTime(faUsageTime);
        Log.d("findairone", "FAUSAGETIME: " + faUsageTime);

        // The cached identity user id is used first. Otherwise the userId stored in the
        // "findairPrefs" preferences is used, which may be null.
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            localPuff.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            localPuff.setUserId(application.getSharedPreferences("findairPrefs", application.MODE_PRIVATE).getString("userId", null));
        }

        // 0 = the user's main drug, 1 = any other drug
        int drugSlot = 0;
        // Per-user preferences are opened with the stored user id as the file name. Their "drug"
        // entry, read with a default of -1, is the user's main drug.
        SharedPreferences userPrefs = application.getSharedPreferences(application.getSharedPreferences("findairPrefs", application.MODE_PRIVATE).getString("userId", ""), application.MODE_PRIVATE);
        // The double drugType is compared with an int. For example, stored drug 2 and drugType 2.0
        // keep slot 0, while drugType 3.0 gives slot 1.
        if (drugType != userPrefs.getInt("drug", -1)) {
            drugSlot = 1;
        }

        // A device set for the drug slot bumps that slot's counter. Without the service the main counter
        // is bumped even for the other drug. With the service but no device in the slot, nothing
        // changes.
        if (application.getService() != null && (drugSlot == 0 ? application.getService().primaryAddress : application.getService().redAddress) != null) {
            if (drugSlot == 0) {
                application.counterState += 1L;
                // After the main counter is bumped, the profile is loaded and its actual state is
                // set to the new counter value and saved.
                application.getProfile(new MainApplication.ProfileCallback() {
                    @Override
                    public void onProfileLoaded(ProfilesDO profile) {
                        profile.setActualState((double) application.counterState);
                        application.saveProfile(profile);
                    }
                });
            } else {
                application.counterStateSecondary += 1L;
            }
        } else if (application.getService() == null) {
            application.counterState += 1L;
        }

        // The device's own counter is stored as a double next to the app counters.
        localPuff.setDeviceCounterState((double) deviceCounter);
        localPuff.setManualAdd(manualAdd);
        // A new random id is made on each run, so running the same task twice gives two distinct
        // puff ids.
        localPuff.setPuffId(UUID.randomUUID().toString());
        // The date is stored as epoch milliseconds in a double.
        localPuff.setDate((double) timestamp.getTime());
        localPuff.setDrugType(drugType);
        localPuff.setDeleted(false);

        // The record carries its slot's counter as it stands after any bump above.
        if (drugSlot == 0) {
            localPuff.setCounterState((double) application.counterState);
        } else {
            localPuff.setCounterState((double) application.counterStateSecondary);
        }
        localPuff.setTimezone(AppUtils.getTimeZoneOffset());

        mig.savePuff(localPuff);
        // Only main-slot usages broadcast the saved counter value. setPackage limits delivery to
        // this app's own receivers.
        if (drugSlot == 0) {
            Intent databaseIntent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
            databaseIntent.setPackage(application.getPackageName());
            databaseIntent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", application.counterState);
            databaseIntent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
            queue.context.sendBroadcast(databaseIntent);
        }
        mig.close();
        // Sent for both slots so that control views refresh.
        Intent intent = new Intent("newControlViewIntent");
        intent.setPackage(queue.context.getPackageName());
        queue.context.sendBroadcast(intent);

        // Read back from the record so it can be passed to sendWithLocation as a long.
        double deviceCounterState = localPuff.getDeviceCounterState();
        // The next queued task starts here, before the sends below, so later usages get saved
        // without waiting for the network. runNext runs that task's execute on this thread before
        // sendWithLocation is reached.
        queue.runNext();
        Log.d("findairone", "sending USAGES");
        // The counter passed is the slot value recorded above. Bumps made by later tasks do not
        // change it.
        sendWithLocation(localPuff.getCounterState().longValue(), timestamp, drugType, manualAdd, onSaved, mac, faTime, faUsageTime, localPuff, (long)deviceCounterState, application);
    }
}
