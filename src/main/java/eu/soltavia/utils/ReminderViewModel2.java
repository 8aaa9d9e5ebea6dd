/*
 * Backs a reminder-editing screen in one of three modes fixed at construction. Batch mode keeps
 * new reminders in an in-memory list until they are saved. Bottle mode works on the drug named by
 * the current profile. Any other combination uses the drug given by selectedDrugId.
 * reloadDrugState and reloadReminders run on a new thread, read the profile and the database, and
 * post loading, then success or error, to three LiveData streams: drug details, dose sizes, and
 * reminders sorted by time of day. handleReminderJson and deleteReminder change reminders in the
 * pending list or directly in storage. saveReminderChanges needs selectedDrug to have been loaded
 * by an earlier reload, and it uses startTime and endTime to update every reminder and possibly
 * switch to another variant of the drug.
 */
package eu.soltavia.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.data.DataSyncManager;
import app.data.DatabaseMigrations;

public class ReminderViewModel2 extends androidx.lifecycle.AndroidViewModel {

    /**
     * Receives a freshly built reminder that has not been stored; requestNewReminder never calls
     * it when the drug cannot be found.
     */
    public interface ReminderCallback {
        void accept(ReminderDO newReminder);
    }

    /**
     * onNothingToSave is called only when the list to save is empty outside bottle mode; every
     * other completed save ends with onSaved.
     */
    public interface SaveListener {
        void onSaved();
        void onNothingToSave();
    }


    private final MutableLiveData<Resource<ReminderState2>> drugLiveData = new MutableLiveData<>();
    /**
     * ThreadKeys carries the selected dose size, all dose sizes of the drug's variants, the sizes
     * already in use elsewhere, and a fourth derived value.
     */
    private final MutableLiveData<Resource<ThreadKeys>> doseLiveData = new MutableLiveData<>();
    /**
     * Outside batch mode, saveReminderChanges saves the keys of the last value posted here.
     */
    private final MutableLiveData<Resource<Map<ReminderDO, Pair<Calendar, Integer>>>> remindersLiveData = new MutableLiveData<>();

    /**
     * Set from outside before saving: endTime - startTime becomes every reminder's actual state,
     * and endTime alone selects the drug variant by its dose count.
     */
    long startTime = 0;
    long endTime = 0;
    private final boolean batchMode;
    private final boolean bottleMode;
    /**
     * Not final because saveReminderChanges overwrites it with bottleMode. It then also controls
     * whether applyReminder sends the red timestamp.
     */
    private boolean notifyOnly;
    /**
     * -1 means no drug in batch and default modes. saveReminderChanges replaces it with the
     * matched variant's id.
     */
    private int selectedDrugId;
    /**
     * A detached copy made with copyFromRealm, refreshed by each reload; saveReminderChanges reads
     * its name, type and option.
     */
    private NewDrugDO selectedDrug = null;
    /**
     * Used only in batch mode, where reminders stay here until saveReminderChanges applies them.
     */
    private final List<ReminderDO> pendingReminders = new ArrayList<>();
    /**
     * In batch mode this entry is taken out of pendingReminders when the edited JSON arrives, so
     * an edit replaces it instead of adding a copy.
     */
    private ReminderDO editingReminder = null;
    private final FirebaseAnalytics analytics;

    public ReminderViewModel2(Application application, boolean batchMode, boolean bottleMode, boolean notifyOnly, int selectedDrugId) {
        super(application);

        this.batchMode = batchMode;
        this.bottleMode = bottleMode;
        this.notifyOnly = notifyOnly;
        this.selectedDrugId = selectedDrugId;

        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * The view model has no no-argument constructor, so this factory carries the mode flags and
     * drug id through to it.
     */
    public static class ReminderViewModelFactory implements ViewModelProvider.Factory {

        private final Application application;
        private final boolean batchMode;
        private final boolean bottleMode;
        private final boolean notifyOnly;
        private final int selectedDrugId;

        public ReminderViewModelFactory(Application application, boolean batchMode, boolean bottleMode, boolean notifyOnly, int selectedDrugId) {
            this.application = application;
            this.batchMode = batchMode;
            this.bottleMode = bottleMode;
            this.notifyOnly = notifyOnly;
            this.selectedDrugId = selectedDrugId;
        }

        @Override
        public <T extends androidx.lifecycle.ViewModel> T create(Class<T> modelClass) {
            // The cast is unchecked: a ReminderViewModel2 is returned whatever modelClass is asked
            // for.
            return (T) new ReminderViewModel2(application, batchMode, bottleMode, notifyOnly, selectedDrugId);
        }

        @Override
        public androidx.lifecycle.ViewModel create(Class modelClass, androidx.lifecycle.viewmodel.CreationExtras extras) {
            // Defers to the interface's default handling of the extras-based overload.
            return ViewModelProvider.Factory.super.create(modelClass, extras);
        }
    }

    // Maps each reminder to its time and dosage, ordered by time of day.
    private Map<ReminderDO, Pair<Calendar, Integer>> buildReminderSchedule(List<ReminderDO> reminders) {
        // Each reminder's stored millisecond date becomes a Calendar, paired with its dosage
        // truncated to int. Reminders that are equal by equals and hashCode collapse into one
        // entry.
        Map<ReminderDO, Pair<Calendar, Integer>> reminderMap = new HashMap<>();
        for (ReminderDO rdo : reminders) {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(rdo.getDate().longValue());
            reminderMap.put(rdo, new Pair<>(startCalendar, rdo.getDosage().intValue()));
        }

        List<Map.Entry<ReminderDO, Pair<Calendar, Integer>>> list = new ArrayList<>(reminderMap.entrySet());
        // Only the time of day counts, so 07:30 on any date sorts before 21:05 on an earlier date.
        Collections.sort(list, (o1, o2) -> compareByHourMinute(o1, o2));

        // A LinkedHashMap keeps the sorted order for observers; copying back into a HashMap would
        // lose it.
        Map<ReminderDO, Pair<Calendar, Integer>> sorted = new LinkedHashMap<>();
        for (Map.Entry<ReminderDO, Pair<Calendar, Integer>> entry : list) {
            sorted.put(entry.getKey(), entry.getValue());
        }

        return sorted;
    }

    /**
     * Returns -1, 0 or 1, comparing the hour first and then the minute. Entries with the same hour
     * and minute stay in the order they had in the HashMap, which is not defined.
     */
    private static int compareByHourMinute(Map.Entry<ReminderDO, Pair<Calendar, Integer>> o1, Map.Entry<ReminderDO, Pair<Calendar, Integer>> o2) {
        int c = 0;

        if (o1.getValue().first.get(Calendar.HOUR_OF_DAY) - o2.getValue().first.get(Calendar.HOUR_OF_DAY) < 0) {
            c = -1;
        } else if (o1.getValue().first.get(Calendar.HOUR_OF_DAY) - o2.getValue().first.get(Calendar.HOUR_OF_DAY) > 0) {
            c = 1;
        } else {
            // The hours are equal here, so the minutes decide: 08:45 against 08:10 gives 45 - 10 >
            // 0, so 1.
            if (o1.getValue().first.get(Calendar.MINUTE) - o2.getValue().first.get(Calendar.MINUTE) < 0) {
                c = -1;
            } else if (o1.getValue().first.get(Calendar.MINUTE) - o2.getValue().first.get(Calendar.MINUTE) > 0) {
                c = 1;
            }
        }

        return c;
    }

    /**
     * Builds a reminder for the profile's current drug. It returns without calling the callback
     * when the profile is null or the drug id has no stored drug.
     */
    private void emitNewDrugForProfile(ReminderCallback callback, ProfilesDO profile) {
        if (profile == null) {
            return;
        }
        // The profile keeps the drug id as a Double, so it is rounded back to an int: 12.0 gives
        // 12.
        int drugId = (int) Math.round(profile.getActualDrug());
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        NewDrugDO newDrug = dbHelper.findNewDrugById(drugId);
        if (newDrug == null) {
            dbHelper.close();
            return;
        }
        callback.accept(createReminderForDrug(newDrug));
        dbHelper.close();
    }

    /**
     * Fills all three streams for the active mode. Each failure path posts an error to all three
     * and closes the helper before returning.
     */
    private void refreshDrugState(ProfilesDO profile) {
        if (profile == null) {
            drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
            doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        // Starts with the profile's drug and adds every other drug referenced by a stored
        // reminder; an id used by several reminders appears more than once. Dose sizes of variants
        // in this list are shown as disabled.
        List<Integer> currentDrugIds = new ArrayList<>();
        int drugId = (int) Math.round(profile.getActualDrug());
        currentDrugIds.add(drugId);
        for (ReminderDO rdo : dbHelper.getAllReminders()) {
            // Reminders store the drug id as a string; a non-numeric value makes parseInt throw
            // NumberFormatException.
            int usedDrugId = Integer.parseInt(rdo.getDrugId());
            if (usedDrugId != drugId) {
                currentDrugIds.add(usedDrugId);
            }
        }

        // Batch mode is checked first, so it wins when bottleMode is also set.
        if (batchMode) {
            if (selectedDrugId == -1) {
                dbHelper.close();
                drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
                doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            selectedDrug = dbHelper.copyFromRealm(dbHelper.findNewDrugById(selectedDrugId));
            if (selectedDrug == null) {
                dbHelper.close();
                drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
                doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            drugLiveData.postValue(new Resource<ReminderState2>().setSuccess(new ReminderState2(selectedDrugId, selectedDrug.getName(), selectedDrug.getOption(), selectedDrug.getResourceForDrugImage(), 10000, selectedDrug.getTypeText(getApplication().getApplicationContext()), false, null, null, null)));

            // The other variants of the same drug, sharing name, type and option, which supply the
            // dose sizes that can be chosen.
            List<NewDrugDO> availableDrugs = dbHelper.findDrugsByNameAndOptionSortedByDoses(selectedDrug.getName(), selectedDrug.getType(), selectedDrug.getOption());
            List<Long> allDoseSizes = new ArrayList<>();
            List<Long> disabledDoseSizes = new ArrayList<>();
            for (NewDrugDO ndo : availableDrugs) {
                long currentDoseSize = Math.round(ndo.getDoses());
                // Sizes are rounded and kept once each, in the order the lookup returns them.
                if (!allDoseSizes.contains(currentDoseSize)) {
                    allDoseSizes.add(currentDoseSize);
                }
                if (currentDrugIds.contains(ndo.getDrugId())) {
                    disabledDoseSizes.add(currentDoseSize);
                }
            }
            // If every size is disabled, the first size is used. The variant lookup must return
            // at least one variant.
            long selectedDoseSize = allDoseSizes.get(0);
            // With sizes [60, 120, 200] and 60 disabled, the loop selects 120.
            for (long ds : allDoseSizes) {
                if (!disabledDoseSizes.contains(ds)) {
                    selectedDoseSize = ds;
                    break;
                }
            }
            doseLiveData.postValue(new Resource<ThreadKeys>().setSuccess(new ThreadKeys(selectedDoseSize, allDoseSizes, disabledDoseSizes, selectedDoseSize)));

            // Batch mode lists the pending reminders, not the stored ones.
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(pendingReminders)));
        } else if (bottleMode) {
            // In bottle mode the drug is the one recorded on the profile, not selectedDrugId.
            NewDrugDO profileDrug = dbHelper.findNewDrugById(drugId);
            if (profileDrug == null) {
                selectedDrug = null;
            } else {
                selectedDrug = dbHelper.copyFromRealm(profileDrug);
            }
            if (selectedDrug == null) {
                dbHelper.close();
                drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
                doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            drugLiveData.postValue(new Resource<ReminderState2>().setSuccess(new ReminderState2(drugId, selectedDrug.getName(), selectedDrug.getOption(), selectedDrug.getResourceForDrugImage(), 10000, selectedDrug.getTypeText(getApplication().getApplicationContext()), false, null, null, null)));

            List<NewDrugDO> availableDrugs = dbHelper.findDrugsByNameAndOptionSortedByDoses(selectedDrug.getName(), selectedDrug.getType(), selectedDrug.getOption());
            List<Long> allDoseSizes = new ArrayList<>();
            List<Long> disabledDoseSizes = new ArrayList<>();
            for (NewDrugDO ndo : availableDrugs) {
                long currentDoseSize = Math.round(ndo.getDoses());
                if (!allDoseSizes.contains(currentDoseSize)) {
                    allDoseSizes.add(currentDoseSize);
                }
                // Unlike batch mode, the size of the drug being edited is never disabled, so its
                // current variant stays selectable even though the profile or a reminder uses it.
                if (currentDrugIds.contains(ndo.getDrugId()) && Math.round(selectedDrug.getDoses()) != currentDoseSize) {
                    disabledDoseSizes.add(currentDoseSize);
                }
            }
            List<ReminderDO> reminders = dbHelper.getRemindersForDrug(String.valueOf(drugId));
            // The fourth value is the drug's dose count minus the profile's actual state: 200
            // doses and a state of 35 give 165.
            doseLiveData.postValue(new Resource<ThreadKeys>().setSuccess(new ThreadKeys(Math.round(selectedDrug.getDoses()), allDoseSizes, disabledDoseSizes, Math.round(selectedDrug.getDoses() - profile.getActualState()))));

            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(reminders)));
        } else {
            // The default mode has nothing to show without an explicit drug id.
            if (selectedDrugId == -1) {
                dbHelper.close();
                drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
                doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            NewDrugDO storedDrug = dbHelper.findNewDrugById(selectedDrugId);
            if (storedDrug == null) {
                selectedDrug = null;
            } else {
                selectedDrug = dbHelper.copyFromRealm(storedDrug);
            }
            if (selectedDrug == null) {
                dbHelper.close();
                drugLiveData.postValue(new Resource<ReminderState2>().setError(null));
                doseLiveData.postValue(new Resource<ThreadKeys>().setError(null));
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            drugLiveData.postValue(new Resource<ReminderState2>().setSuccess(new ReminderState2(selectedDrugId, selectedDrug.getName(), selectedDrug.getOption(), selectedDrug.getResourceForDrugImage(), 10000, selectedDrug.getTypeText(getApplication().getApplicationContext()), false, null, null, null)));

            List<NewDrugDO> availableDrugs = dbHelper.findDrugsByNameAndOptionSortedByDoses(selectedDrug.getName(), selectedDrug.getType(), selectedDrug.getOption());
            List<Long> allDoseSizes = new ArrayList<>();
            List<Long> disabledDoseSizes = new ArrayList<>();
            for (NewDrugDO ndo : availableDrugs) {
                long currentDoseSize = Math.round(ndo.getDoses());
                if (!allDoseSizes.contains(currentDoseSize)) {
                    allDoseSizes.add(currentDoseSize);
                }
                if (currentDrugIds.contains(ndo.getDrugId()) && Math.round(selectedDrug.getDoses()) != currentDoseSize) {
                    disabledDoseSizes.add(currentDoseSize);
                }
            }
            List<ReminderDO> reminders = dbHelper.getRemindersForDrug(String.valueOf(selectedDrugId));
            // This uses the largest actual state among the drug's reminders, or 0 when there are
            // none.
            doseLiveData.postValue(new Resource<ThreadKeys>().setSuccess(new ThreadKeys(Math.round(selectedDrug.getDoses()), allDoseSizes, disabledDoseSizes, Math.round(selectedDrug.getDoses() - (reminders.isEmpty() ? 0.0 : getMaxActualState(reminders))))));

            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(reminders)));
        }

        // Reached only on success; each early return closes the helper itself.
        dbHelper.close();
    }

    /**
     * Runs on the thread started by reloadDrugState, so postValue is used instead of setValue.
     * Loading is posted to all three streams first, and refreshDrugState then replaces it with
     * success or error.
     */
    private void loadDrugState() {
        drugLiveData.postValue(new Resource<ReminderState2>().setLoading());
        doseLiveData.postValue(new Resource<ThreadKeys>().setLoading());
        remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setLoading());
        ((MainApplication) getApplication()).getProfile(pdo -> refreshDrugState(pdo));
    }

    /**
     * Refreshes only the reminders stream. Bottle and default modes also reload selectedDrug,
     * which saveReminderChanges later reads.
     */
    private void refreshReminders(ProfilesDO profile) {
        if (profile == null) {
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        if (batchMode) {
            // Batch mode shows the in-memory list and does not query the helper it opened.
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(pendingReminders)));
        } else if (bottleMode) {
            int drugId = (int) Math.round(profile.getActualDrug());
            selectedDrug = dbHelper.copyFromRealm(dbHelper.findNewDrugById(drugId));
            if (selectedDrug == null) {
                dbHelper.close();
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            List<ReminderDO> reminders = dbHelper.getRemindersForDrug(String.valueOf(drugId));
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(reminders)));
        } else {
            if (selectedDrugId == -1) {
                dbHelper.close();
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            selectedDrug = dbHelper.copyFromRealm(dbHelper.findNewDrugById(selectedDrugId));
            if (selectedDrug == null) {
                dbHelper.close();
                remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setError(null));
                return;
            }
            List<ReminderDO> reminders = dbHelper.getRemindersForDrug(String.valueOf(selectedDrugId));
            remindersLiveData.postValue(new Resource<Map<ReminderDO, Pair<Calendar, Integer>>>().setSuccess(buildReminderSchedule(reminders)));
        }

        dbHelper.close();
    }

    /**
     * Unlike loadDrugState, this posts no loading state first.
     */
    private void loadReminders() {
        ((MainApplication) getApplication()).getProfile(pdo -> refreshReminders(pdo));
    }

    /**
     * Writes the consumed dose count and the drug id into the profile only when either differs
     * after rounding. A stored state of 34.6 rounds to 35, so a count of 35 alone changes nothing.
     * When the drug id itself changes, an event for the old drug (flag 1) and one for the new drug
     * (flag 0) are saved first.
     */
    private void updateProfileState(Integer newMedicationId, long consumedDoses, MainApplication context, ProfilesDO profile) {
        if (profile == null || newMedicationId == null) {
            return;
        }
        if (profile.getActualState() == null || (int) Math.round(profile.getActualState()) != consumedDoses || profile.getActualDrug() == null || (int) Math.round(profile.getActualDrug()) != newMedicationId) {
            profile.setActualState((double) consumedDoses);
            // The change-drug events are sent only when the id differs, not when only the dose
            // count changed.
            if (profile.getActualDrug() == null || profile.getActualDrug().intValue() != newMedicationId.intValue()) {
                DataSyncManager syncManager = DataSyncManager.getInstance((MainApplication) getApplication());
                if (profile.getActualDrug() != null) {
                    EventDO currentDrugOff = AppUtils.createChangeDrugEvent(String.valueOf(profile.getActualDrug()), null, (double) (new Date()).getTime(), 1, -1, -1);
                    syncManager.saveEvent(currentDrugOff, eventDO -> logDrugDeselected(eventDO));
                }
                EventDO newDrugOn = AppUtils.createChangeDrugEvent(String.valueOf(newMedicationId), null, (double) (new Date()).getTime(), 0, -1, -1);
                syncManager.saveEvent(newDrugOn, eventDO -> logDrugSelected(eventDO));
            }
            profile.setActualDrug((double) newMedicationId.intValue());
            // Mirrors the count on the application, where buildUpdateIntent later reads it for the
            // broadcast.
            context.counterState = consumedDoses;
            context.saveProfile(profile);
        }
    }

    /**
     * Stores the event returned by the sync manager locally; a null event is ignored. The other
     * logging helpers below do the same.
     */
    private static void logDrugDeselected(EventDO eventDO) {
        if (eventDO == null) {
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        dbHelper.saveEvent(eventDO);
        dbHelper.close();
    }

    private static void logDrugSelected(EventDO eventDO) {
        if (eventDO == null) {
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        dbHelper.saveEvent(eventDO);
        dbHelper.close();
    }

    /**
     * Sends three broadcasts in this order: the DRUG_SAVED notice with no package set, the
     * database-saved intent limited to this package, and the package-scoped refresh intent.
     */
    private void broadcastDrugChanged(boolean medicationIdChanged) {
        Intent intent = new Intent("drugReceiver");
        intent.putExtra("drugExtra", DrugEvent.DRUG_SAVED);
        getApplication().sendBroadcast(intent);
        intent = buildUpdateIntent(medicationIdChanged);
        getApplication().sendBroadcast(intent);
        Intent refreshIntent = new Intent("newControlViewIntent");
        refreshIntent.setPackage(getApplication().getPackageName());
        getApplication().sendBroadcast(refreshIntent);
    }

    /**
     * Logs the reminder's drug, dosage, hour and minute with flag 0; deleteReminder logs the same
     * fields with flag 1.
     */
    private void recordScheduledDose(ReminderDO rdo) {
        Calendar calendar = Calendar.getInstance();
        // The reminder's date is a double holding milliseconds, so it is rounded to a long first.
        calendar.setTime(new Date(Math.round(rdo.getDate())));
        EventDO eventDO = AppUtils.createChangeDrugEvent(rdo.getDrugId(), rdo.getDosage(), (double) (new Date()).getTime(), 0, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        DataSyncManager.getInstance((MainApplication) getApplication()).saveEvent(eventDO, e -> logIntakeEvent(e));
    }

    /**
     * Cancels the three pending intents built for the stored copy of the reminder before anything
     * new is scheduled. It then deletes or schedules, and in both cases saves, syncs and
     * broadcasts a refresh.
     */
    private void applyReminder(ReminderDO rdo) {
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        ReminderDO previousReminder = dbHelper.findReminder(rdo.getReminderId());
        MainApplication app = (MainApplication) getApplication();
        if (previousReminder != null) {
            AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(app.getReminderBroadcastIntent(previousReminder, Math.round(rdo.getDate())));
            alarmMgr.cancel(app.getAlarmPendingIntent(previousReminder, Math.round(rdo.getDate())));
            alarmMgr.cancel(app.getReminderPendingIntent(previousReminder, Math.round(rdo.getDate())));
        }
        // A dosage of zero means the reminder is being removed, so no alarm is set for it.
        if (rdo.getDosage() == 0) {
            deleteReminder(rdo);
        } else {
            recordScheduledDose(rdo);
            app.scheduleAlarmClock(rdo, Math.round(rdo.getDate()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Math.round(rdo.getDate()));
            String primaryAddress = Prefs.getBlueDeviceAddress(getApplication());
            // The service gets the time only when a device address is stored, the reminder's drug
            // is the primary drug, and the service is running.
            if (Prefs.getBlueDeviceAddress(getApplication()) != null && Prefs.getPrimaryDrug(getApplication()) == Integer.parseInt(rdo.getDrugId()) && app.getService() != null) {
                app.getService().onPrimaryTimestampRequested(new Date(Math.round(rdo.getDate())));
            }
            // After saveReminderChanges, notifyOnly equals bottleMode, so in bottle mode every
            // applied reminder also sends the red timestamp.
            if (notifyOnly && app.getService() != null) {
                app.getService().onRedTimestampRequested(app.getService().redAddress, new Date(Math.round(rdo.getDate())));
            }
        }
        dbHelper.saveReminder(rdo);
        dbHelper.close();
        // Syncing comes after the local save so that the stored reminder is the one uploaded.
        DataSyncManager.getInstance((MainApplication) getApplication()).syncReminders();
        Intent refreshIntent = new Intent("newControlViewIntent");
        refreshIntent.setPackage(app.getPackageName());
        app.sendBroadcast(refreshIntent);
    }

    /**
     * Needs a non-empty list; the only caller checks isEmpty first. States 3.0, 7.0 and 5.0 give
     * 7.0.
     */
    private Double getMaxActualState(List<ReminderDO> reminders) {
        Double maxActualState = reminders.get(0).getActualState();
        for (ReminderDO rdo : reminders) {
            if (maxActualState < rdo.getActualState()) {
                maxActualState = rdo.getActualState();
            }
        }
        return maxActualState;
    }

    /**
     * Fills in defaults for a new reminder: dosage 1, a random UUID as id, deleted date -1, marked
     * to send and not removed. The reminder's time is not set here.
     */
    private ReminderDO createReminderForDrug(NewDrugDO newDrug) {
        ReminderDO newReminder = new ReminderDO();
        newReminder.setActualState(0.0);
        newReminder.setDrugId(String.valueOf(newDrug.getDrugId()));
        newReminder.setDrugName(newDrug.getName());
        newReminder.setFullScreen(true);
        newReminder.setDeletedDate(-1.0);
        newReminder.setReminderId(UUID.randomUUID().toString());
        newReminder.setDosage(1.0);
        newReminder.setSilent(false);
        newReminder.setToSend(true);
        newReminder.setRemoved(false);
        newReminder.setLastBottleChangeDate((double) (new Date()).getTime());

        // Uses the identity manager's cached user id when present, otherwise the userId stored in
        // shared preferences, which can also be null.
        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            newReminder.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            SharedPreferences sharedPreferences = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            newReminder.setUserId(sharedPreferences.getString("userId", null));
        }

        return newReminder;
    }

    private Intent buildUpdateIntent(boolean medicationIdChanged) {
        Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        intent.setPackage(getApplication().getPackageName());
        intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", ((MainApplication) getApplication()).counterState);
        intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "data_saved");
        intent.putExtra("eu.soltavia.hasMedicationIdChangedExtra", medicationIdChanged);
        // After saveReminderChanges this is already the id of the matched variant.
        intent.putExtra("eu.soltavia.medicationIdExtra", selectedDrugId);
        return intent;
    }

    public long getStartTime() {
        return startTime;
    }

    public LiveData<Resource<Map<ReminderDO, Pair<Calendar, Integer>>>> getRemindersLiveData() {
        return remindersLiveData;
    }

    public LiveData<Resource<ReminderState2>> getDrugLiveData() {
        return drugLiveData;
    }

    public boolean isBottleMode() {
        return bottleMode;
    }

    public void logAnalyticsEvent(String eventName, Bundle params) {
        analytics.logEvent(eventName, params);
    }

    public void requestNewReminder(ReminderCallback callback) {
        if (batchMode) {
            DatabaseMigrations dbHelper = new DatabaseMigrations();
            NewDrugDO newDrug = dbHelper.findNewDrugById(selectedDrugId);
            if (newDrug == null) {
                dbHelper.close();
                return;
            }
            callback.accept(createReminderForDrug(newDrug));
            dbHelper.close();
        } else if (bottleMode) {
            ((MainApplication) getApplication()).getProfile(pdo -> emitNewDrugForProfile(callback, pdo));
        } else if (selectedDrugId != -1) {
            DatabaseMigrations dbHelper = new DatabaseMigrations();
            NewDrugDO newDrug = dbHelper.findNewDrugById(selectedDrugId);
            if (newDrug == null) {
                dbHelper.close();
                return;
            }
            callback.accept(createReminderForDrug(newDrug));
            dbHelper.close();
        }
    }

    public void reloadDrugState() {
        // A new thread keeps database and profile access off the caller's thread; the results
        // arrive through the LiveData streams.
        new Thread(() -> loadDrugState()).start();
    }

    public void reloadReminders() {
        new Thread(() -> loadReminders()).start();
    }

    public void clearEditingReminder() {
        editingReminder = null;
    }

    public void setEditingReminder(ReminderDO editingReminder) {
        this.editingReminder = editingReminder;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns true only while the run_app_in_background preference is unset or false, and sets it
     * to true at the same time, so every later call returns false.
     */
    public boolean consumeBackgroundFlag() {
        SharedPreferences sharedPrefs = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        boolean runAppInBackground = sharedPrefs.getBoolean("run_app_in_background", false);
        boolean startMinimized = !runAppInBackground;
        if (!runAppInBackground) {
            sharedPrefs.edit().putBoolean("run_app_in_background", true).apply();
        }
        return startMinimized;
    }

    public void saveReminderChanges(SaveListener saveListener) {
        Integer newMedicationId = null;
        List<ReminderDO> remindersToSave;
        if (batchMode) {
            // Outside batch mode the keys of the last posted reminders are saved. The list is null
            // if nothing has loaded yet, and then only the variant lookup below runs.
            remindersToSave = pendingReminders;
        } else {
            if (remindersLiveData.getValue() == null || remindersLiveData.getValue().getData() == null) {
                remindersToSave = null;
            } else {
                remindersToSave = new ArrayList<>(remindersLiveData.getValue().getData().keySet());
            }
        }

        // With startTime 20 and endTime 200, every reminder's actual state becomes 180.
        long consumedDoses = endTime - startTime;
        // Keeps the old id for the comparisons further down, because this.selectedDrugId may be
        // replaced next.
        int selectedDrugId = this.selectedDrugId;

        // Switch to the variant of the same drug whose dose count matches the new end value.
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        NewDrugDO newSelectedDrug = dbHelper.findDrug(selectedDrug.getName(), selectedDrug.getType(), selectedDrug.getOption(), (double) endTime);
        // If no variant has exactly endTime doses, newMedicationId stays null and the drug id is
        // unchanged.
        if (newSelectedDrug != null) {
            newMedicationId = newSelectedDrug.getDrugId();
            if (newMedicationId != null) {
                this.selectedDrugId = newMedicationId;
            }
        }
        dbHelper.close();

        if (remindersToSave != null) {
            // In bottle mode an empty list still goes on, so the profile is updated and the
            // broadcasts are sent.
            if (remindersToSave.isEmpty() && !bottleMode) {
                saveListener.onNothingToSave();
                return;
            }

            notifyOnly = bottleMode;

            dbHelper = new DatabaseMigrations();
            for (ReminderDO rdo : remindersToSave) {
                // In batch mode every pending reminder is applied; otherwise only reminders
                // changed here are applied.
                boolean updated = batchMode;
                // The comparison is after rounding: a stored 179.6 equals a count of 180 and
                // counts as unchanged.
                if (Math.round(rdo.getActualState()) != consumedDoses) {
                    rdo.setActualState((double) consumedDoses);
                    updated = true;
                }
                if (newMedicationId != null && newMedicationId != Integer.parseInt(rdo.getDrugId())) {
                    rdo.setDrugId(String.valueOf(newMedicationId));
                    updated = true;
                }
                if (updated) {
                    // Marks the reminder for upload on the next sync.
                    rdo.setToSend(true);
                    applyReminder(rdo);
                }
            }

            dbHelper.close();
            DataSyncManager.getInstance((MainApplication) getApplication()).syncReminders();

            if (!batchMode && !notifyOnly) {
                // When the old drug was the primary one and the save moved to another variant, the
                // per-user drugRed preference follows the new id.
                if (Prefs.getPrimaryDrug(getApplication()) == selectedDrugId && newMedicationId != null && selectedDrugId != newMedicationId) {
                    SharedPreferences sharedPrefs = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
                    // The per-user preferences file is named after the stored userId, or "" when
                    // none is stored.
                    SharedPreferences userPrefs = getApplication().getSharedPreferences(sharedPrefs.getString("userId", ""), Context.MODE_PRIVATE);
                    userPrefs.edit().putInt("drugRed", newMedicationId).apply();
                }
            }

            if (!notifyOnly) {
                broadcastDrugChanged((newMedicationId != null && selectedDrugId != newMedicationId));
                saveListener.onSaved();
            } else {
                // A final copy is needed because the lambda cannot capture newMedicationId, which
                // is reassigned above.
                final Integer medId = newMedicationId;
                ((MainApplication) getApplication()).getProfile(pdo -> updateProfileState(medId, consumedDoses, (MainApplication) getApplication(), pdo));
                // The broadcast and onSaved run straight after getProfile is asked for the
                // profile; they do not wait for updateProfileState.
                broadcastDrugChanged((newMedicationId != null && selectedDrugId != newMedicationId));
                saveListener.onSaved();
            }
        }
    }

    private static void logIntakeEvent(EventDO eventDO) {
        if (eventDO == null) {
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        dbHelper.saveEvent(eventDO);
        dbHelper.close();
    }

    private static void logRemovalEvent(EventDO eventDO) {
        if (eventDO == null) {
            return;
        }
        DatabaseMigrations dbHelper = new DatabaseMigrations();
        dbHelper.saveEvent(eventDO);
        dbHelper.close();
    }

    /**
     * Parses a reminder from JSON and stamps it with the current timezone offset. Batch mode swaps
     * it into the pending list; the other modes apply it to storage at once.
     */
    public void handleReminderJson(String configurationJSON) {
        Gson gson = new Gson();
        ReminderDO rdo = gson.fromJson(configurationJSON, ReminderDO.class);
        rdo.setTimezone(AppUtils.getTimeZoneOffset());
        if (batchMode) {
            if (editingReminder != null) {
                // Removal uses equals, so the edited entry must still be the same object or an
                // equal one.
                pendingReminders.remove(editingReminder);
            }
            // A dosage of zero or less is not added back, so editing a pending reminder down to
            // zero deletes it.
            if (rdo.getDosage() > 0) {
                pendingReminders.add(rdo);
            }
        } else {
            applyReminder(rdo);
        }
    }

    /**
     * Batch mode only drops the reminder from the pending list. The other modes log a removal
     * event and delete the stored reminder. Alarms are not cancelled here; when reached through
     * applyReminder they have already been cancelled.
     */
    public void deleteReminder(ReminderDO rdo) {
        if (batchMode) {
            pendingReminders.remove(rdo);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(Math.round(rdo.getDate())));
            EventDO eventDO = AppUtils.createChangeDrugEvent(rdo.getDrugId(), rdo.getDosage(), (double) (new Date()).getTime(), 1, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            DataSyncManager.getInstance((MainApplication) getApplication()).saveEvent(eventDO, e -> logRemovalEvent(e));
            DatabaseMigrations dbHelper = new DatabaseMigrations();
            dbHelper.removeReminder(rdo);
            dbHelper.close();
        }
    }

    public LiveData<Resource<ThreadKeys>> getDoseLiveData() {
        return doseLiveData;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * After saveReminderChanges this can return the id of a different variant than the one passed
     * to the constructor.
     */
    public int getSelectedDrugId() {
        return selectedDrugId;
    }
}
