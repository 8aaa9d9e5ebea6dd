/*
 * Loads and publishes the status card for one inhaler slot, PRIMARY or SECONDARY, fixed at
 * construction. refresh runs loadStatus on a new thread, which posts a loading or reloading state
 * and pauses 500 ms. It then reads the device address, drug and profile or reminders from the
 * local database and asks PremiumManager for licences. The publish methods post either an error or
 * a ScheduleKey2 built from the matching licence dates, the time since the last sync and the
 * remaining doses, and they also post a last known location. A listener on the per-user
 * preferences file reruns refresh when this slot's last-sync key changes, and onCleared removes
 * it.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.License;
import eu.soltavia.entities.premium.Premium;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import java.util.List;

import app.data.DatabaseMigrations;
import app.data.PremiumManager;

public class DeviceStatusViewModel extends AndroidViewModel {
    /**
     * Chooses the slot that every method reads and writes. For any other role, clearDefaultDevice
     * does nothing, getDrugCount returns 0 and loadStatus posts only the loading state.
     */
    private final IntentFilters.UserRole deviceType;
    private final FirebaseAnalytics analytics;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, and because the same
     * instance must be passed to unregister in onCleared.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Clears this slot's stored address, drug and device type and variant in the per-user file,
     * and its address in the general file. The drug id is set to -1 rather than removed.
     */
    @SuppressWarnings("ApplySharedPref")
    private void clearDefaultDevice(SharedPreferences generalPrefs, SharedPreferences appPrefs,
                                    MainApplication application) {
        if (this.deviceType == IntentFilters.UserRole.PRIMARY) {
            // The address is read from preferences for this call, so the service must be told
            // before the address keys are nulled below.
            application.getService().markDeviceDisconnected(Prefs.getBlueDeviceAddress(application));
            application.getService().primaryAddress = null;
            appPrefs.edit().putString("deviceAddressBlue", null)
                    .putInt("drug", -1)
                    .putString("deviceTypePrimary", null)
                    .putString("deviceVariantPrimary", null)
                    .apply();
            generalPrefs.edit().putString("deviceAddressBlue", null)
                    .apply();
        } else if (this.deviceType == IntentFilters.UserRole.SECONDARY) {
            application.getService().markDeviceDisconnected(Prefs.getRedDeviceAddress(application));
            application.getService().redAddress = null;
            appPrefs.edit().putString("deviceAddressRed", null)
                    .putInt("drugRed", -1)
                    .putString("deviceTypeSecondary", null)
                    .putString("deviceVariantSecondary", null)
                    .apply();
            generalPrefs.edit().putString("deviceAddressRed", null)
                    .apply();
        }
    }

    /**
     * Returns the largest getActualState among the reminders, for example 7.0 from states 3.0, 7.0
     * and 5.0. The list must not be empty, because the first element seeds the maximum.
     */
    private Double maxActualState(List<ReminderDO> rems) {
        Double max = rems.get(0).getActualState();
        for (ReminderDO rem : rems) {
            if (max < rem.getActualState()) {
                max = rem.getActualState();
            }
        }
        return max;
    }

    /**
     * Picks the largest unit that has fully elapsed: whole days, then whole hours, then minutes,
     * but minutes only from 10 upward. For example, a sync 26 hours ago gives DAYS 1, one 90
     * minutes ago gives HOURS 1, and one 7 minutes ago gives NOW with 0. A future time yields
     * negative counts and therefore also NOW. A null time returns null.
     */
    private FindAirOneDeviceCard.SyncTime timeSince(Long timeInMillis) {
        if (timeInMillis == null) {
            return null;
        }

        ZonedDateTime from = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeInMillis), ZoneId.systemDefault());
        ZonedDateTime now = ZonedDateTime.now();

        // ChronoUnit.between counts only whole units, truncating the rest, so 47 hours counts as 1
        // day.
        final long days = ChronoUnit.DAYS.between(from, now);
        if (days >= 1) {
            return new FindAirOneDeviceCard.SyncTime(FindAirOneDeviceCard.SyncTime.SyncUnit.DAYS, days);
        }
        final long hours = ChronoUnit.HOURS.between(from, now);
        if (hours >= 1) {
            return new FindAirOneDeviceCard.SyncTime(FindAirOneDeviceCard.SyncTime.SyncUnit.HOURS, hours);
        }
        final long minutes = ChronoUnit.MINUTES.between(from, now);
        if (minutes >= 10) {
            return new FindAirOneDeviceCard.SyncTime(FindAirOneDeviceCard.SyncTime.SyncUnit.MINUTES, minutes);
        }

        return new FindAirOneDeviceCard.SyncTime(FindAirOneDeviceCard.SyncTime.SyncUnit.NOW, 0L);
    }

    /**
     * The stored preference is read as "lat;lng;threshold". Puffs are checked in list order. The
     * first puff dated at or after the threshold that has both coordinates is returned, and such
     * puffs without coordinates are skipped. The first older puff returns the stored location
     * instead. For example, with "1.5;2.5;1000" and puffs dated 1500 (no coordinates) and 900, the
     * result is (1.5, 2.5). With an empty list the stored location is used, and null comes back
     * when nothing is found.
     */
    private LatLng findLastLocation(List<PuffsDO> puffs, IntentFilters.UserRole inhaler) {
        SharedPreferences prefs = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String prefName;
        if (inhaler == IntentFilters.UserRole.PRIMARY)
            prefName = "lastLocationBlue";
        else
            prefName = "lastLocationRed";
        String lastLocationPref = prefs.getString(prefName, null);
        // With no stored location the threshold stays 0, so any puff dated at or after 0
        // qualifies.
        long lastLocationExceptionThreshold = 0;
        if (lastLocationPref != null) {
            lastLocationExceptionThreshold = Long.parseLong(lastLocationPref.split(";")[2]);
        }
        if (puffs.isEmpty()) {
            if (lastLocationPref != null) {
                return new LatLng(Double.parseDouble(lastLocationPref.split(";")[0]),
                        Double.parseDouble(lastLocationPref.split(";")[1]));
            }
        } else {
            for (PuffsDO puff : puffs) {
                if (puff.getDate() >= lastLocationExceptionThreshold) {
                    if (puff.getLatitude() != null && puff.getLongitude() != null) {
                        return new LatLng(puff.getLatitude(), puff.getLongitude());
                    }
                } else if (lastLocationPref != null) {
                    return new LatLng(Double.parseDouble(lastLocationPref.split(";")[0]),
                            Double.parseDouble(lastLocationPref.split(";")[1]));
                }
            }
        }
        return null;
    }

    /**
     * Posted from worker and callback threads. loadStatus reads its current value to choose
     * between loading and reloading.
     */
    private final MutableLiveData
            <Resource<ScheduleKey2>> statusData = new MutableLiveData<>();
    /**
     * Posted only after a status has been published successfully, so a failed load leaves the
     * previous location in place.
     */
    private final MutableLiveData
            <LatLng> locationData = new MutableLiveData<>();

    /**
     * Only this slot's own last-sync key triggers a reload. Writes to the other slot's key, or to
     * any other key, are ignored.
     */
    private void onPrefsChanged(IntentFilters.UserRole deviceType, SharedPreferences sharedPreferences, String key) {
        if (deviceType == IntentFilters.UserRole.PRIMARY && Objects.equals(key, "lastDeviceSyncPrimary")
                || Objects.equals(key, "lastDeviceSyncSecondary") && deviceType == IntentFilters.UserRole.SECONDARY) {
            refresh();
        }
    }

    public DeviceStatusViewModel(@NonNull Application application, IntentFilters.UserRole deviceType) {
        super(application);
        this.deviceType = deviceType;
        // The lambda captures the role passed in, so the listener always answers for the slot this
        // instance was built for.
        this.prefsListener = (sharedPreferences, key) -> onPrefsChanged(deviceType, sharedPreferences, key);
        SharedPreferences generalPrefs = application.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String uid = generalPrefs.getString("userId", "");
        // The per-user file is named by the userId stored in findairPrefs. onCleared resolves the
        // file the same way when it unregisters.
        SharedPreferences appPrefs = application.getSharedPreferences(uid, Context.MODE_PRIVATE);
        appPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * Reads the service's connection state for this slot. Any other role reports 0.
     */
    public int getDrugCount() {
        MainApplication application = getApplication();
        if (this.deviceType == IntentFilters.UserRole.PRIMARY) {
            return application.getService().primaryState;
        } else if (this.deviceType == IntentFilters.UserRole.SECONDARY) {
            return application.getService().redState;
        } else
            return 0;
    }

    public LiveData<LatLng> getLocation() {
        return locationData;
    }

    public LiveData<Resource<ScheduleKey2>> getStatus() {
        return statusData;
    }

    public void logEvent(String s, Bundle args) {
        analytics.logEvent(s, args);
    }

    public void refresh() {
        // Each call starts its own thread with no deduplication. When runs overlap, whichever
        // posts last decides the state shown.
        new Thread(this::loadStatus).start();
    }

    public void clearDevice() {
        MainApplication application = getApplication();
        SharedPreferences generalPrefs = application.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String uid = generalPrefs.getString("userId", "");
        SharedPreferences appPrefs = application.getSharedPreferences(uid, Context.MODE_PRIVATE);
        clearDefaultDevice(generalPrefs, appPrefs, application);
    }

    /**
     * Lets ViewModelProvider build the view model with a slot role, which the default factory
     * cannot pass. create ignores modelClass and always builds a DeviceStatusViewModel.
     */
    public static class DeviceStatusViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final IntentFilters.UserRole deviceType;

        public DeviceStatusViewModelFactory(Application application, IntentFilters.UserRole deviceType) {
            this.application = application;
            this.deviceType = deviceType;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new DeviceStatusViewModel(application, deviceType);
        }
    }

    /**
     * Runs inside the fetchPremium callback, and apiError is not inspected. A missing premium or
     * licence list, or no licence whose code equals the address, posts an error. If several
     * licences match, the last one supplies the dates. Remaining doses are the drug's doses minus
     * the profile's actual state, truncated to int: 200 doses and a state of 37.5 give 162.
     */
    private void publishPrimaryState(String mac, NewDrugDO drug, MainApplication application, ProfilesDO pdo, List puffs, Premium premium, ApiError apiError) {
        if (premium == null || premium.licenses == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            return;
        }
        Double licenseFrom = null;
        Double licenseTill = null;
        for (License license : premium.licenses) {
            if (license.code.equals(mac)) {
                licenseFrom = license.from;
                licenseTill = license.till;
            }
        }
        if (licenseFrom == null || licenseTill == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            return;
        }
        IntentFilters.InhalerType inhalerType = Prefs.getPrimaryDeviceType(getApplication());
        IntentFilters.InhalerColor inhalerColor = Prefs.getPrimaryDeviceVariant(getApplication());
        FindAirOneDeviceCard.SyncTime sync = timeSince(Prefs.getPrimaryLastSync(getApplication()));
        DeviceCardKey deviceCardKey = new DeviceCardKey(inhalerType, inhalerColor, mac, licenseFrom, licenseTill, sync);
        statusData.postValue(new Resource<ScheduleKey2>().setSuccess(new ScheduleKey2(deviceCardKey, drug.getName(), drug.getTypeText(application),
                (int) (drug.getDoses() - pdo.getActualState()),
                (int) Math.round(drug.getDoses()), drug.getResourceForDrugImage())));
        locationData.postValue(findLastLocation(puffs, deviceType));
    }

    private void onProfileLoaded(MainApplication application, ProfilesDO pdo) {
        if (pdo == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            return;
        }
        // The profile stores the drug id as a floating value, so it is rounded to the nearest int
        // before the lookup.
        final int drugId = (int) Math.round(pdo.getActualDrug());
        final String mac = Prefs.getBlueDeviceAddress(application);
        if (mac.isEmpty()) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
        } else {
            DatabaseMigrations db = new DatabaseMigrations();
            // Objects are copied out of Realm before db.close, because managed objects can no
            // longer be read once the database is closed, and the callback below uses them later.
            NewDrugDO drug = db.copyFromRealm(db.findNewDrugById(drugId));
            // Loaded main puffs
            List puffs = db.copyListFromRealm(db.getAutoPuffsForMac(mac));
            db.close();
            PremiumManager.getInstance(getApplication()).fetchPremium((premium, apiError)
                    -> publishPrimaryState(mac, drug, application, pdo, puffs, premium, apiError));
        }
    }

    /**
     * Same licence rules as publishPrimaryState. Here the remaining doses subtract the highest
     * actual state among the drug's reminders: 120 doses with reminder states 10.0 and 14.0 give
     * 106. The device type and colour were read before the database call.
     */
    private void publishSecondaryState(String mac, IntentFilters.InhalerType inhalerType, IntentFilters.InhalerColor inhalerColor, NewDrugDO drug, List reminders, List puffs, Premium premium, ApiError apiError) {
        if (premium == null || premium.licenses == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            return;
        }
        Double licenseFrom = null;
        Double licenseTill = null;
        for (License license : premium.licenses) {
            if (license.code.equals(mac)) {
                licenseFrom = license.from;
                licenseTill = license.till;
            }
        }
        if (licenseFrom == null || licenseTill == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            return;
        }
        FindAirOneDeviceCard.SyncTime sync = timeSince(Prefs.getSecondaryLastSync(getApplication()));
        DeviceCardKey deviceCardKey = new DeviceCardKey(inhalerType, inhalerColor, mac, licenseFrom, licenseTill, sync);
        statusData.postValue(new Resource<ScheduleKey2>().setSuccess(new ScheduleKey2(deviceCardKey, drug.getName(), drug.getTypeText(getApplication()),
                (int) (drug.getDoses() - maxActualState(reminders)),
                (int) Math.round(drug.getDoses()), drug.getResourceForDrugImage())));
        locationData.postValue(findLastLocation(puffs, deviceType));
    }

    private void loadStatus() {
        // getValue returns the last value already applied on the main thread. Existing data is
        // passed on as reloading so the card can keep showing it during the reload.
        if (statusData.getValue() == null || statusData.getValue().getData() == null) {
            statusData.postValue(new Resource<ScheduleKey2>().setLoading());
        } else {
            statusData.postValue(new Resource<ScheduleKey2>().setReloading(statusData.getValue().getData()));
        }
        try {
            // If the thread is interrupted during the 500 ms pause, the load ends with an error
            // that carries the exception.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            statusData.postValue(new Resource<ScheduleKey2>().setError(e));
            return;
        }

        if (deviceType == IntentFilters.UserRole.PRIMARY) {
            //noinspection RedundantCast
            MainApplication application = (MainApplication) getApplication();
            // The profile arrives asynchronously, and the primary path continues in
            // onProfileLoaded.
            application.getProfile(pdo -> onProfileLoaded(application, pdo));
        } else if (deviceType == IntentFilters.UserRole.SECONDARY) {
            final IntentFilters.InhalerType inhalerType = Prefs.getSecondaryDeviceType(getApplication());
            final IntentFilters.InhalerColor inhalerColor = Prefs.getSecondaryDeviceVariant(getApplication());
            final String mac = Prefs.getRedDeviceAddress(getApplication());
            final int drugId = Prefs.getRedDrug(getApplication());
            if (mac.isEmpty()) {
                statusData.postValue(new Resource<ScheduleKey2>().setError(null));
            } else {
                DatabaseMigrations db = new DatabaseMigrations();
                // Loaded drug reminders
                List reminders = db.getRemindersForDrugId(drugId);
                // The database is closed before this early return, just as it is on the normal
                // path.
                if (reminders.isEmpty()) {
                    db.close();
                    statusData.postValue(new Resource<ScheduleKey2>().setError(null));
                    return;
                }
                // Loaded main puffs
                List puffs = db.copyListFromRealm(db.getAutoPuffsForMac(mac));
                // The drug is found through the first reminder's drug id, a string parsed as an
                // int, not through the drugId read from Prefs.
                NewDrugDO drug = db.copyFromRealm(db.findNewDrugById(Integer.parseInt(((ReminderDO) reminders.get(0)).getDrugId())));
                db.close();
                PremiumManager.getInstance(getApplication()).fetchPremium((premium, apiError) ->
                        publishSecondaryState(mac, inhalerType, inhalerColor, drug, reminders, puffs, premium, apiError));
            }
        }
    }

    @Override
    protected void onCleared() {
        SharedPreferences generalPrefs = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String uid = generalPrefs.getString("userId", "");
        SharedPreferences appPrefs = getApplication().getSharedPreferences(uid, Context.MODE_PRIVATE);
        // Without this call, the preferences file would go on calling refresh on a cleared view
        // model.
        appPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onCleared();
    }
}
