package eu.soltavia.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

/**
 * A view model which manages the patient's medications and their reminders.
 */
public class ReminderViewModel extends AndroidViewModel {
    /**
     * The first value of the pair is the actual drug, or null if none was found. The second holds
     * one item for each other drug that has reminders.
     */
    private final MutableLiveData<Resource<Pair<MedicationItem, List<MedicationItem>>>> profileState = new MutableLiveData<>();
    /**
     * -1 means no item has been selected yet.
     */
    private int selectedIndex = -1;
    private IntentFilters.UserRole pendingCallback = null;
    private final FirebaseAnalytics analytics;

    /**
     * Create a new view model with the given application context.
     * @param application the application to obtain context from.
     */
    public ReminderViewModel(@NonNull Application application) {
        super(application);
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * Tracks an analytics event.
     * @param type the analytics type.
     * @param argument additional argument to track.
     */
    public void logEvent(String type, Bundle argument) {
        analytics.logEvent(type, argument);
    }

    /**
     * Sets the bottle slot of the pending request.
     * @param pendingCallback the requested {@link IntentFilters.UserRole} type.
     */
    public void setPendingCallback(IntentFilters.UserRole pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    /**
     * Saving callback for the change event. A null event is skipped, and each call opens and
     * closes its own repository.
     */
    private static void persistReminderEvent(EventDO event) {
        if (event == null) {
            return;
        }
        DatabaseMigrations repository = new DatabaseMigrations();
        repository.saveEvent(event);
        repository.close();
    }

    /**
     * Runs on the thread started by cancelRemindersAsync, so onComplete is called off the main
     * thread.
     */
    private void cancelRemindersForDrug(int drugId, OnCompleteCallback onComplete) {
        MainApplication application = (MainApplication) getApplication();
        DatabaseMigrations repository = new DatabaseMigrations();
        List<ReminderDO> reminders = repository.getRemindersForDrug(String.valueOf(drugId));
        for (ReminderDO reminder : reminders) {
            // The stored date is rounded to whole milliseconds. Hour and minute are read from it
            // in the device's default time zone.
            Date pendingReminder = new Date(Math.round(reminder.getDate()));
            Calendar pendingReminderCalendar = Calendar.getInstance();
            pendingReminderCalendar.setTime(pendingReminder);
            EventDO event = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 1, pendingReminderCalendar.get(Calendar.HOUR_OF_DAY), pendingReminderCalendar.get(Calendar.MINUTE));
            DataSyncManager.getInstance(application).saveEvent(event, ReminderViewModel::persistReminderEvent);
            repository.removeReminder(reminder);
            // Reminders are synced once for each removed reminder, not once after the loop.
            DataSyncManager.getInstance(application).syncReminders();
            // AlarmManager cancels only alarms whose intent matches. These builders must therefore
            // get the same reminder and rounded time that were used when the alarms were set.
            AlarmManager manager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
            manager.cancel(application.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
            manager.cancel(application.getAlarmPendingIntent(reminder, Math.round(reminder.getDate())));
            manager.cancel(application.getReminderPendingIntent(reminder, Math.round(reminder.getDate())));
        }
        repository.close();
        // Sent only after all reminders are gone. setPackage keeps the broadcast inside this app.
        Intent updateControlView = new Intent("newControlViewIntent");
        updateControlView.setPackage(application.getPackageName());
        application.sendBroadcast(updateControlView);
        onComplete.onComplete();
    }


    private static void persistActualEvent(EventDO event) {
        if (event == null) {
            return;
        }
        DatabaseMigrations repository = new DatabaseMigrations();
        repository.saveEvent(event);
        repository.close();
    }

    private static void persistScheduledEvent(EventDO event) {
        if (event == null) {
            return;
        }
        DatabaseMigrations repository = new DatabaseMigrations();
        repository.saveEvent(event);
        repository.close();
    }

    /**
     * Order matters here. The drug id is read before setActualDrug(-1d) overwrites it, and that id
     * then picks the reminders to cancel.
     */
    private void resetActualDrug(MainApplication application, OnCompleteCallback onComplete, ProfilesDO profile) {
        if (profile == null) {
            onComplete.onComplete();
            return;
        }
        EventDO event = AppUtils.createChangeDrugEvent(String.valueOf(profile.getActualDrug()), null, (double) new Date().getTime(), 1, -1, -1);
        DataSyncManager.getInstance(application).saveEvent(event, ReminderViewModel::persistActualEvent);
        int drugId = profile.getActualDrug().intValue();
        // -1 means there is no actual drug, and removeRemindersForDrug then excludes nothing.
        profile.setActualDrug(-1d);
        profile.setActualState(0d);
        application.saveProfile(profile);
        DatabaseMigrations repository = new DatabaseMigrations();
        List<ReminderDO> reminders = repository.getRemindersForDrug(String.valueOf(drugId));
        // An empty list skips the loop. Each reminder is handled the same way as in
        // cancelRemindersForDrug.
        if (!reminders.isEmpty()) {
            for (ReminderDO reminder : reminders) {
                Date pendingReminder = new Date(Math.round(reminder.getDate()));
                Calendar pendingReminderCalendar = Calendar.getInstance();
                pendingReminderCalendar.setTime(pendingReminder);
                EventDO scheduledEvent = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 1, pendingReminderCalendar.get(Calendar.HOUR_OF_DAY), pendingReminderCalendar.get(Calendar.MINUTE));
                DataSyncManager.getInstance(application).saveEvent(scheduledEvent, ReminderViewModel::persistScheduledEvent);
                repository.removeReminder(reminder);
                DataSyncManager.getInstance(application).syncReminders();
                AlarmManager manager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
                manager.cancel(application.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
                manager.cancel(application.getAlarmPendingIntent(reminder, Math.round(reminder.getDate())));
                manager.cancel(application.getReminderPendingIntent(reminder, Math.round(reminder.getDate())));
            }
        }
        repository.close();
        Intent updateControlView = new Intent("newControlViewIntent");
        updateControlView.setPackage(application.getPackageName());
        application.sendBroadcast(updateControlView);
        // Called once after the broadcast, whether or not any reminders existed.
        onComplete.onComplete();
    }

    private void resetActualDrugWithProfile(OnCompleteCallback complete) {
        final MainApplication application = (MainApplication) getApplication();
        application.getProfile(profile -> resetActualDrug(application, complete, profile));
    }

    /**
     * Removes the actual drug's reminders from the given list in place, looping over a copy so
     * removal does not break the loop. Example: actual drug 7 and reminders for 7, 3, 7 leave only
     * the one for 3. Drug ids must parse as ints.
     */
    private void removeRemindersForDrug(List<ReminderDO> reminders, int actualDrug) {
        if (actualDrug != -1) {
            List<ReminderDO> oldReminders = new ArrayList<>(reminders);
            for (ReminderDO reminder : oldReminders) {
                if (Integer.parseInt(reminder.getDrugId()) == actualDrug) {
                    reminders.remove(reminder);
                }
            }
        }
    }

    /**
     * Builds one item for each drug that still has reminders once the actual drug is excluded.
     * Drugs without reminders or without a stored drug record are left out, and item order follows HashMap iteration, so it is not
     * fixed.
     */
    private List<MedicationItem> buildDrugItems(ProfilesDO profile) {
        DatabaseMigrations repository = new DatabaseMigrations();
        List<ReminderDO> reminders = repository.getAllReminders();
        removeRemindersForDrug(reminders, (int) Math.round(profile.getActualDrug()));
        HashMap<String, List<ReminderDO>> remindersGrouped = groupRemindersByDrug(reminders);
        List<MedicationItem> items = new ArrayList<>();
        String redDeviceAddress = Prefs.getRedDeviceAddress(getApplication());
        int redDrugId = Prefs.getRedDrug(getApplication());
        for (List<ReminderDO> value : remindersGrouped.values()) {
            // Every group holds at least one reminder, so its first reminder gives the group's
            // drug id.
            int drugId = Integer.parseInt(value.get(0).getDrugId());
            NewDrugDO drugDO = repository.findNewDrugById(drugId);
            if (drugDO == null) {
                continue;
            }
            boolean isCustomDrug = false;
            // With no secondary device address saved, no drug is marked custom and the secondary
            // device type and variant are not read.
            if (!redDeviceAddress.isEmpty()) {
                isCustomDrug = redDrugId == drugDO.getDrugId();
            }
            IntentFilters.InhalerType secondaryDeviceType = null;
            IntentFilters.InhalerColor secondaryDeviceVariant = null;
            if (isCustomDrug) {
                secondaryDeviceType = Prefs.getSecondaryDeviceType(getApplication());
                secondaryDeviceVariant = Prefs.getSecondaryDeviceVariant(getApplication());
            }
            MedicationItem item = new MedicationItem(
                    isCustomDrug,
                    Prefs.getDeviceIcon(secondaryDeviceType, secondaryDeviceVariant),
                    drugId,
                    drugDO.getName(),
                    drugDO.getOption(),
                    drugDO.getResourceForDrugImage(),
                    drugDO.getTypeText(getApplication()),
                    (int) Math.round(drugDO.getDoses())
            );
            items.add(item);
        }
        repository.close();
        return items;
    }

    /**
     * Keys are drug id strings. Reminders keep their input order within each group.
     */
    private HashMap<String, List<ReminderDO>> groupRemindersByDrug(List<ReminderDO> reminders) {
        HashMap<String, List<ReminderDO>> remindersMap = new HashMap<>();
        for (ReminderDO reminderDO : reminders) {
            if (remindersMap.get(reminderDO.getDrugId()) == null) {
                List<ReminderDO> drugReminders = new ArrayList<>();
                drugReminders.add(reminderDO);
                remindersMap.put(reminderDO.getDrugId(), drugReminders);
            } else {
                Objects.requireNonNull(remindersMap.get(reminderDO.getDrugId())).add(reminderDO);
            }
        }
        return remindersMap;
    }

    /**
     * Returns null when no drug matches the profile's actual drug id.
     */
    private MedicationItem buildActualDrugItem(ProfilesDO profile) {
        int actualDrug = (int) Math.round(profile.getActualDrug());
        DatabaseMigrations repository = new DatabaseMigrations();
        NewDrugDO actualDrugDO = repository.findNewDrugById(actualDrug);
        if (actualDrugDO == null) {
            repository.close();
            return null;
        }
        String blueDeviceAddress = Prefs.getBlueDeviceAddress(getApplication());
        int primaryDrugId = Prefs.getPrimaryDrug(getApplication());
        boolean isCustomDrug = false;
        // Same rule as in buildDrugItems, but checked against the primary device address and
        // primary drug.
        if (!blueDeviceAddress.isEmpty()) {
            isCustomDrug = primaryDrugId == actualDrugDO.getDrugId();
        }
        IntentFilters.InhalerType primaryDeviceType = null;
        IntentFilters.InhalerColor primaryDeviceVariant = null;
        if (isCustomDrug) {
            primaryDeviceType = Prefs.getPrimaryDeviceType(getApplication());
            primaryDeviceVariant = Prefs.getPrimaryDeviceVariant(getApplication());
        }
        MedicationItem item = new MedicationItem(
                isCustomDrug,
                Prefs.getDeviceIcon(primaryDeviceType,  primaryDeviceVariant),
                actualDrug,
                actualDrugDO.getName(),
                actualDrugDO.getOption(),
                actualDrugDO.getResourceForDrugImage(),
                actualDrugDO.getTypeText(getApplication()),
                (int) Math.round(actualDrugDO.getDoses())
        );
        repository.close();
        return item;
    }

    private void publishProfile(ProfilesDO profile) {
        // With no profile, success is still published, with a null actual drug and an empty list.
        if (profile == null) {
            profileState.postValue(new Resource<Pair<MedicationItem, List<MedicationItem>>>().setSuccess(new Pair<>(null, new ArrayList<>())));
            return;
        }
        MedicationItem primaryDrug = buildActualDrugItem(profile);
        List<MedicationItem> drugs = buildDrugItems(profile);
        profileState.postValue(new Resource<Pair<MedicationItem, List<MedicationItem>>>().setSuccess(new Pair<>(primaryDrug, drugs)));
    }

    private void refreshProfile() {
        // Keeps the previous data while reloading so it can still be shown. Plain loading is used
        // only on the first load or when there is no data.
        if (profileState.getValue() == null || profileState.getValue().getData() == null) {
            profileState.postValue(new Resource<Pair<MedicationItem, List<MedicationItem>>>().setLoading());
        } else {
            profileState.postValue(new Resource<Pair<MedicationItem, List<MedicationItem>>>().setReloading(profileState.getValue().getData()));
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
            profileState.postValue(new Resource<Pair<MedicationItem, List<MedicationItem>>>().setLoading());
            return;
        }
        final MainApplication application = (MainApplication) getApplication();
        application.getProfile(this::publishProfile);
    }

    /**
     * Refresh the associated profile data of the patient asynchronously.
     */
    public void refreshProfileAsync() {
        // Every call starts a new thread. Overlapping refreshes are not merged.
        new Thread(this::refreshProfile).start();
    }

    /**
     * Cancels all reminders for a given drug asynchronously.
     * @param drugId the drugs Id.
     * @param onComplete the callback when cancelling is complete.
     */
    public void cancelRemindersAsync(int drugId, OnCompleteCallback onComplete) {
        // onComplete runs on this background thread.
        new Thread(() -> cancelRemindersForDrug(drugId, onComplete)).start();
    }

    /**
     * A callback for when cancelling reminders or resetting the actual drug is complete.
     */
    public interface OnCompleteCallback {
        void onComplete();
    }

    /**
     * Resets the patient's actual drug and cancels its reminders asynchronously.
     * @param onComplete the callback when resetting is complete.
     */
    public void resetAsync(OnCompleteCallback onComplete) {
        // onComplete also runs on a background thread.
        new Thread(() -> resetActualDrugWithProfile(onComplete)).start();
    }

    /**
     * Gets {@link LiveData} of valid {@link Pair} of the primary {@link MedicationItem} and
     * the list of secondary {@link MedicationItem} instances from an observable {@link Resource}.
     * @return reactive {@link LiveData} of valid {@link Pair} of the primary {@link MedicationItem} and
     * the list of secondary {@link MedicationItem} instances.
     */
    public LiveData<Resource<Pair<MedicationItem, List<MedicationItem>>>> getProfileState() {
        return profileState;
    }

    /**
     * Gets the drawable resource identifier of the primary device icon.
     * @return The drawable resource identifier of the primary device icon.
     */
    public Integer getPrimaryDrugId() {
        return Prefs.getDeviceIcon(Prefs.getPrimaryDeviceType(getApplication()), Prefs.getPrimaryDeviceVariant(getApplication()));
    }

    /**
     * Gets the drawable resource identifier of the secondary device icon.
     * @return The drawable resource identifier of the secondary device icon.
     */
    public Integer getSecondaryDrugId() {
        return Prefs.getDeviceIcon(Prefs.getSecondaryDeviceType(getApplication()), Prefs.getSecondaryDeviceVariant(getApplication()));
    }

    /**
     * Gets the last selected medication items index.
     * @return The last selected medication items index.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Sets the last selected medication items index.
     * @param selectedIndex The last selected medication items index.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Gets the bottle slot of the pending request.
     * @return The bottle slot of the pending request.
     */
    public IntentFilters.UserRole getPendingCallback() {
        return pendingCallback;
    }

    /**
     * Gets whether a primary drug is saved or not.
     * @return {@code true} if a primary drug is saved, else {@code false}.
     */
    public boolean hasPrimaryDrug() {
        // Depends only on the saved device address, not on the profile's actual drug.
        final String address = Prefs.getBlueDeviceAddress(getApplication());
        return !address.isEmpty();
    }

    /**
     * Gets whether a secondary drug is saved or not.
     * @return {@code true} if a secondary drug is saved, else {@code false}.
     */
    public boolean hasSecondaryDrug() {
        // Same rule for the secondary drug, using the red device address.
        final String address = Prefs.getRedDeviceAddress(getApplication());
        return !address.isEmpty();
    }
}
