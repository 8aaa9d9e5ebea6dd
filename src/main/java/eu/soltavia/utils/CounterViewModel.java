/*
 * Holds a selected date-time and a display entry for the profile's current drug, and saves the
 * app's counter state against that date. refresh loads the profile on a new thread, resolves its
 * drug from the local database and the device prefs, and posts both the entry and a fresh current
 * time. setDate and setTime edit that posted Calendar in place. save runs on another thread: it
 * broadcasts the counter, copies it into the profile and the per-user prefs, queues a usage event
 * stamped with the selected date, and saves the profile. A date must have been posted by refresh
 * first; until then setDate and setTime do nothing and save reports failure.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;

import java.util.Calendar;
import java.util.Date;

import app.data.DatabaseMigrations;

import app.usage.SendPuffTask;
import app.usage.UsageQueue;

public class CounterViewModel extends AndroidViewModel {
    private final MutableLiveData<Calendar> selectedDate;
    private final MutableLiveData<DoseEntry> selectedDrug;

    public CounterViewModel(Application application) {
        super(application);
        this.selectedDate = new MutableLiveData<>();
        this.selectedDrug = new MutableLiveData<>();
    }

    /**
     * Runs as the getProfile callback, so it may get a null profile; the entry then stays null and
     * observers receive null for the drug.
     */
    private void updateSelectedDrug(ProfilesDO profilesDO) {
        DoseEntry doseEntry = null;
        if (profilesDO != null) {
            // The stored drug id is a floating value rounded to the nearest int, e.g. 4.0 gives 4;
            // -1 means no drug is chosen and leaves the entry null.
            int actualDrugId = (int) Math.round(profilesDO.getActualDrug().doubleValue());
            if (actualDrugId != -1) {
                DatabaseMigrations realm = new DatabaseMigrations();

                NewDrugDO newDrugDO = realm.copyFromRealm(realm.findNewDrugById(actualDrugId));
                String key = Prefs.getBlueDeviceAddress(getApplication());
                int primaryDrug = Prefs.getPrimaryDrug(getApplication());
                // The drug counts as attached only when a device address is stored and the primary
                // drug in prefs is this same drug; e.g. an empty address gives false whatever the
                // drug.
                boolean attached = (!key.isEmpty() && primaryDrug == newDrugDO.getDrugId());

                // Model and variant stay null when not attached, and getDeviceDrawable receives
                // those nulls.
                IntentFilters.InhalerType deviceModel = null;
                if (attached) deviceModel = Prefs.getPrimaryDeviceType(getApplication());
                IntentFilters.InhalerColor deviceVariant = null;
                if (attached) deviceVariant = Prefs.getPrimaryDeviceVariant(getApplication());
                doseEntry = new DoseEntry(
                        newDrugDO.getName(),
                        newDrugDO.getResourceForDrugIcon(),
                        attached,
                        Prefs.getDeviceDrawable(deviceModel, deviceVariant)
                );

                // Closed only on this branch, after every read from the drug object is done.
                realm.close();
            }
        }
        // Each refresh resets the date to now, discarding any earlier setDate or setTime edit.
        selectedDate.postValue(Calendar.getInstance());
        selectedDrug.postValue(doseEntry);
    }

    private void fetchProfile() {
        ((MainApplication) getApplication()).getProfile(this::updateSelectedDrug);
    }


    /**
     * Passed to SendPuffTask as its completion callback, so nothing runs when the event finishes.
     */
    private static void noop() {
    }


    /**
     * Needs a selected date; postValue is applied later on the main thread, so a save started
     * right after the first refresh may still find null here and report false.
     */
    private void saveCounterState(SaveCallback callback, MainApplication application, ProfilesDO profilesDO) {
        if (selectedDate.getValue() == null) {
            callback.onSaved(false);
            return;
        }

        Calendar dateTime = selectedDate.getValue();
        // A new Date built from the millis, so later edits to the shared Calendar do not change
        // the queued event.
        Date date = new Date(dateTime.getTime().getTime());
        Intent intent = new Intent("eu.soltavia.ACTION_COUNTER_CHANGED");
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(application.getPackageName());
        intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", application.counterState);
        application.sendBroadcast(intent);
        // With no profile, the counters still reach the broadcast, the prefs and the queue; only
        // the profile fields are skipped.
        if (profilesDO != null) {
            profilesDO.setActualState((double) application.counterState);
            profilesDO.setActualStateSecondary((double) application.counterStateSecondary);
        }
        SharedPreferences findairPrefs = application.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        // The per-user prefs file is named by the userId stored in the shared prefs file.
        SharedPreferences userPrefs = application.getSharedPreferences(findairPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        // apply writes asynchronously, so the prefs may not be on disk yet when onSaved fires.
        userPrefs.edit()
                .putLong("counterState", application.counterState)
                .putLong("counterStateRed", application.counterStateSecondary)
                .apply();
        UsageQueue usageQueue = new UsageQueue(getApplication());
        // The counter is cast from long to int, and the drug comes from the per-user prefs with 0
        // when none is stored.
        SendPuffTask event = new SendPuffTask(
                Boolean.TRUE,
                null,
                usageQueue,
                (int) application.counterState,
                -1,
                -1.0,
                date,
                userPrefs.getInt("drug", 0), CounterViewModel::noop);
        usageQueue.enqueue(event);
        application.saveProfile(profilesDO);
        // Success is reported right after queueing; it does not wait for the queued event to run.
        callback.onSaved(true);
    }

    /**
     * Application and profile are both handed to saveCounterState through the getProfile callback.
     */
    private void saveInBackground(SaveCallback callback) {
        MainApplication application = (MainApplication) getApplication();
        application.getProfile((pdo) -> saveCounterState(callback, application, pdo));
    }

    public LiveData<DoseEntry> getSelectedDrug() {
        return selectedDrug;
    }

    public LiveData<Calendar> getSelectedDate() {
        return selectedDate;
    }

    /**
     * The profile lookup runs on a new thread, and results arrive through postValue.
     */
    public void refresh() {
        new Thread(this::fetchProfile).start();
    }

    /**
     * Month follows Calendar numbering, where 0 is January. The posted Calendar is changed in
     * place and posted again so observers are notified.
     */
    public void setDate(int year, int month, int date) {
        Calendar calendar = selectedDate.getValue();
        if (calendar == null) return;

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, date);
        selectedDate.postValue(calendar);
    }

    /**
     * Only hour and minute change; seconds and milliseconds keep the values from the moment of the
     * last refresh.
     */
    public void setTime(int hour, int minute) {
        Calendar calendar = selectedDate.getValue();
        if (calendar == null) return;

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        selectedDate.postValue(calendar);
    }

    /**
     * Each call starts its own thread; the callback runs on whatever thread getProfile uses to
     * call back.
     */
    public void save(SaveCallback callback) {
        new Thread(() -> saveInBackground(callback)).start();
    }

    public interface SaveCallback {
        void onSaved(boolean success);
    }
}
