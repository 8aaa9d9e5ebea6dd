/*
 * Backs an inhaler drug screen. It loads one drug's dose level, pairing and usage statistics into
 * a LiveData of Resource<ReminderState2>, and it carries out bottle replacement, drug reset and
 * reminder edits. The premium flag picks the source: premium reads the drug and its used-dose
 * count from the user profile, while otherwise drugIndex names the drug and its stored reminders
 * hold the count. refreshAsync starts a thread that posts loading, fetches the profile, copies the
 * paired device addresses from Prefs into fields, then posts success or error. Each operation
 * opens a fresh DatabaseMigrations and closes it before returning.
 */
package eu.soltavia.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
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

public class DrugViewModel extends AndroidViewModel {
    /**
     * The single state for observers. It is written only with postValue because the load and reset
     * paths run off the main thread, and it holds loading, reloading (keeping the last data),
     * success or error.
     */
    private final MutableLiveData<Resource<ReminderState2>> stateLiveData = new MutableLiveData<>();
    /**
     * Fixed at construction, it chooses profile-based (true) or drugIndex-based (false) behaviour
     * in every public action.
     */
    private final boolean premium;
    /**
     * The paired device addresses and their bound drug ids are copied from Prefs in
     * onProfileLoaded, and they stay null until a profile has loaded once.
     */
    private String primaryAddress;
    private String secondaryAddress;
    private int primaryDrugId;
    private int secondaryDrugId;
    /**
     * The drug id of a non-premium screen; -1 makes every non-premium branch do nothing.
     * setDrugIndex can change it, and each later load reads it again.
     */
    private int drugIndex;
    private final FirebaseAnalytics analytics;

    public interface ReminderCallback {
        void onReminder(ReminderDO reminder);
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface ChangeCallback {
        void onChanged();
    }

    /**
     * Passes the premium flag and drug index into the constructor, which a no-argument factory
     * cannot do. It returns a DrugViewModel whatever class is requested.
     */
    public static class Factory implements ViewModelProvider.Factory {
        private final Application application;
        private final boolean premium;
        private final int drugIndex;

        public Factory(Application application, boolean premium, int drugIndex) {
            this.application = application;
            this.premium = premium;
            this.drugIndex = drugIndex;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            //noinspection unchecked
            return (T) new DrugViewModel(
                    this.application,
                    this.premium,
                    this.drugIndex
            );
        }
    }

    /**
     * Builds a new, unsaved reminder for a drug with zero used doses, dosage 1, a random UUID id,
     * the send flag set and the bottle change time set to now. The user id comes from the cached
     * identity, falling back to the stored userId preference, which may itself be null.
     */
    private ReminderDO createReminder(NewDrugDO drug) {
        ReminderDO reminder = new ReminderDO();
        reminder.setActualState(0.0);
        reminder.setDrugId(String.valueOf(drug.getDrugId()));
        reminder.setDrugName(drug.getName());
        reminder.setFullScreen(Boolean.TRUE);
        reminder.setDeletedDate(-1.0);
        reminder.setReminderId(UUID.randomUUID().toString());
        reminder.setDosage(1.0);
        reminder.setSilent(Boolean.FALSE);
        reminder.setToSend(true);
        reminder.setRemoved(false);
        reminder.setLastBottleChangeDate((double) new Date().getTime());

        if (AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null) {
            reminder.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        } else {
            SharedPreferences sharedPreferences = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", null);
            reminder.setUserId(userId);
        }
        return reminder;
    }

    /**
     * Returns the reminders ordered by time of day, each mapped to its time as a Calendar and its
     * dosage truncated to int (1.5 becomes 1). The HashMap only gathers the entries, and the
     * LinkedHashMap keeps the sorted order for iteration.
     */
    private Map<ReminderDO, Pair<Calendar, Integer>> buildSortedReminderMap(List<ReminderDO> reminders) {
        Map<ReminderDO, Pair<Calendar, Integer>> remindersMap = new HashMap<>();

        for (ReminderDO reminder : reminders) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(reminder.getDate().longValue());

            remindersMap.put(reminder, new Pair<>(cal, reminder.getDosage().intValue()));
        }

        List<Map.Entry<ReminderDO, Pair<Calendar, Integer>>> entries = new ArrayList<>(remindersMap.entrySet());
        // Collections.sort is stable, but reminders at equal times keep the HashMap's unspecified
        // order.
        Collections.sort(entries, DrugViewModel::compareReminderTimes);

        Map<ReminderDO, Pair<Calendar, Integer>> sortedReminders = new LinkedHashMap<>();
        for (Map.Entry<ReminderDO, Pair<Calendar, Integer>> entry : entries) {
            sortedReminders.put(entry.getKey(), entry.getValue());
        }
        return sortedReminders;
    }

    /**
     * Looks up the profile's current drug and hands a freshly built reminder for it to the
     * callback. The drug id is stored as a double, so 12.0 rounds to 12. A null profile or an
     * unknown drug returns without ever calling the callback.
     */
    private void notifyFirstReminder(ReminderCallback callback, ProfilesDO profile) {
        if (profile == null) return;

        int drugId = (int) Math.round(profile.getActualDrug());
        DatabaseMigrations migrations = new DatabaseMigrations();
        NewDrugDO drug = migrations.findNewDrugById(drugId);
        ReminderDO reminder = drug == null ? null : createReminder(drug);
        migrations.close();
        if (reminder == null) return;
        callback.onReminder(reminder);
    }

    /**
     * Each of the five store helpers from here down has the same body: ignore a null event,
     * otherwise save it through a fresh DatabaseMigrations and close that. They serve as the save
     * callbacks passed to DataSyncManager.saveEvent.
     */
    private static void storeEventOn(EventDO event) {
        if (event == null) return;
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    private static void storeEventOnSecondary(EventDO event) {
        if (event == null) return;
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    private static void storeEventOff(EventDO event) {
        if (event == null) return;
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    private static void storeEventOnPrimary(EventDO event) {
        if (event == null) return;
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    private static void storeEventOffPrimary(EventDO event) {
        if (event == null) return;
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.saveEvent(event);
        migrations.close();
    }

    /**
     * Runs as the getProfile callback, and a null profile posts an error. Otherwise it caches the
     * paired addresses and drug ids, then loads either the profile's drug or drugIndex. With
     * neither premium nor an index nothing is posted, so observers stay at the loading state.
     */
    private void onProfileLoaded(ProfilesDO profile) {
        if (profile == null) {
            stateLiveData.postValue(new Resource<ReminderState2>().setError(null));
            return;
        }
        primaryAddress = Prefs.getBlueDeviceAddress(getApplication());
        primaryDrugId = Prefs.getPrimaryDrug(getApplication());
        secondaryAddress = Prefs.getRedDeviceAddress(getApplication());
        secondaryDrugId = Prefs.getRedDrug(getApplication());

        if (this.premium) {
            loadProfileDrug(profile);
        } else if (this.drugIndex != -1) {
            loadSingleDrug();
        }
    }

    /**
     * Posts reloading with the previous data when there is some, so the screen can keep showing
     * it, or else a plain loading state. It then asks the application for the profile.
     */
    private void refreshProfile() {
        if (stateLiveData.getValue() != null && stateLiveData.getValue().getData() != null) {
            stateLiveData.postValue(new Resource<ReminderState2>().setReloading(stateLiveData.getValue().getData()));
        } else {
            stateLiveData.postValue(new Resource<ReminderState2>().setLoading());
        }
        ((MainApplication) getApplication()).getProfile(profile -> onProfileLoaded(profile));
    }

    /**
     * The background part of resetAsync: premium clears the profile's drug, and otherwise the
     * drugIndex drug is cleared. With index -1 the callback is never called.
     */
    private void resetOnBackground(DoneCallback callback) {
        if (this.premium) {
            clearPrimaryAsync(callback);
        } else if (this.drugIndex != -1) {
            clearSecondaryDrug(callback);
        }
    }

    /**
     * Unsets the profile's drug and expects a non-null profile. It logs the change, sets the drug
     * to -1 and the state to 0, and removes each of that drug's reminders with its event, sync and
     * three alarms. It then unpairs the primary device if it has an address, broadcasts
     * newControlViewIntent and calls the callback.
     */
    private void clearPrimaryDrug(MainApplication application, DoneCallback callback, ProfilesDO profile) {
        EventDO eventDO = AppUtils.createChangeDrugEvent(String.valueOf(profile.getActualDrug()), null, (double) new Date().getTime(), 1, -1, -1);
        DataSyncManager.getInstance(application).saveEvent(eventDO, event -> storeEventOnPrimary(event));
        // Read before the reset on the next line, because afterwards the profile no longer names
        // the drug whose reminders must be removed.
        int drugId = profile.getActualDrug().intValue();
        profile.setActualDrug(-1.0);
        profile.setActualState(0.0);
        application.saveProfile(profile);
        DatabaseMigrations migrations = new DatabaseMigrations();
        List<ReminderDO> reminders = migrations.getRemindersForDrug(String.valueOf(drugId));
        if (premium && !reminders.isEmpty()) {
            // For each reminder the event records its hour and minute. syncReminders runs once per
            // reminder, after that reminder's local removal.
            for (ReminderDO reminder : reminders) {
                Date mDate = new Date(Math.round(reminder.getDate()));
                Calendar mCal = Calendar.getInstance();
                mCal.setTime(mDate);
                EventDO reminderEventDO = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 1, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE));
                DataSyncManager.getInstance(application).saveEvent(reminderEventDO, event -> storeEventOffPrimary(event));
                migrations.removeReminder(reminder);
                DataSyncManager.getInstance(application).syncReminders();

                AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
                // All three alarms are cancelled with the intents the application builds from this
                // reminder and its rounded date.
                alarmManager.cancel(application.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
                alarmManager.cancel(application.getAlarmPendingIntent(reminder, Math.round(reminder.getDate())));
                alarmManager.cancel(application.getReminderPendingIntent(reminder, Math.round(reminder.getDate())));
            }
        }
        migrations.close();

        // Unpairs only when the cached primary address is non-empty, so it needs a finished
        // refresh.
        if (hasPrimaryAddress()) {
            clearDeviceAddress(IntentFilters.UserRole.PRIMARY);
        }

        // setPackage limits the broadcast to this app's own receivers.
        Intent intent2 = new Intent("newControlViewIntent");
        intent2.setPackage(application.getPackageName());
        application.sendBroadcast(intent2);

        callback.onDone();
    }

    /**
     * Premium bottle change. It zeroes the profile's used-dose count and the application's
     * counter, stamps the change time, saves, broadcasts ACTION_CHANGE_BOTTLE within the app,
     * reloads and then reports. A null profile returns without calling the callback.
     */
    private void changeBottle(MainApplication application, ChangeCallback callback, ProfilesDO profile) {
        if (profile == null) return;

        profile.setActualState(0.0);
        profile.setLastBottleChangeDate((double) (new Date().getTime()));
        application.counterState = 0;

        application.saveProfile(profile);

        Intent intentPremium = new Intent("eu.soltavia.premium.ACTION_CHANGE_BOTTLE");
        intentPremium.setPackage(application.getPackageName());
        application.sendBroadcast(intentPremium);

        // refreshAsync runs on its own thread, so onChanged below can fire before the new state is
        // posted.
        refreshAsync();

        callback.onChanged();
    }

    /**
     * Zeroes the profile's secondary used-dose count and the application's secondary counter, then
     * saves the profile. replaceBottle uses it when the secondary device is bound to the replaced
     * drug.
     */
    private static void clearSecondaryState(MainApplication application, ProfilesDO profile) {
        if (profile == null) return;

        profile.setActualStateSecondary(0.0);
        application.counterStateSecondary = 0;
        application.saveProfile(profile);
    }

    /**
     * Forgets the device in the given slot. The service marks its address disconnected and drops
     * it; then the address, bound drug, type and variant are cleared from the per-user prefs file,
     * and the address from the shared one. Putting a null string removes that key. The per-user
     * file is named by the stored userId, or by the empty string when none is stored, and
     * getService must be non-null here.
     */
    private void clearDeviceAddress(IntentFilters.UserRole slot) {
        MainApplication application = (MainApplication) getApplication();
        SharedPreferences prefs = getApplication().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

        String userId = prefs.getString("userId", "");
        SharedPreferences userSpecificPrefs = application.getSharedPreferences(userId, Context.MODE_PRIVATE);

        if (slot == IntentFilters.UserRole.PRIMARY) {
            // The service disconnects the slot's address before that slot's address is dropped.
            application.getService().markDeviceDisconnected(Prefs.getBlueDeviceAddress(application));
            application.getService().primaryAddress = null;

            userSpecificPrefs.edit()
                    .putString("deviceAddressBlue", null)
                    .putInt("drug", -1)
                    .putString("deviceTypePrimary", null)
                    .putString("deviceVariantPrimary", null)
                    .apply();
            prefs.edit()
                    .putString("deviceAddressBlue", null)
                    .apply();
        } else if (slot == IntentFilters.UserRole.SECONDARY) {
            application.getService().markDeviceDisconnected(Prefs.getRedDeviceAddress(application));
            application.getService().redAddress = null;

            userSpecificPrefs.edit()
                    .putString("deviceAddressRed", null)
                    .putInt("drugRed", -1)
                    .putString("deviceTypeSecondary", null)
                    .putString("deviceVariantSecondary", null)
                    .apply();
            prefs.edit()
                    .putString("deviceAddressRed", null)
                    .apply();
        }
    }

    /**
     * The non-premium counterpart of clearPrimaryDrug. It removes each reminder of drugIndex with
     * its event, sync and alarms, unpairs the secondary device if it is bound to this drug,
     * broadcasts and calls back. No profile field changes, because on this path the dose count
     * lives on the reminders.
     */
    private void clearSecondaryDrug(DoneCallback callback) {
        MainApplication application = (MainApplication) getApplication();
        DatabaseMigrations databaseMigrations = new DatabaseMigrations();
        List<ReminderDO> reminders = databaseMigrations.getRemindersForDrug(String.valueOf(drugIndex));
        for (ReminderDO reminder : reminders) {
            Date mDate = new Date(Math.round(reminder.getDate()));
            Calendar mCal = Calendar.getInstance();
            mCal.setTime(mDate);
            EventDO reminderEventDO = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 1, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE));
            DataSyncManager.getInstance(application).saveEvent(reminderEventDO, event -> storeEventOnSecondary(event));

            databaseMigrations.removeReminder(reminder);
            DataSyncManager.getInstance(application).syncReminders();

            AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(application.getReminderBroadcastIntent(reminder, Math.round(reminder.getDate())));
            alarmManager.cancel(application.getAlarmPendingIntent(reminder, Math.round(reminder.getDate())));
            alarmManager.cancel(application.getReminderPendingIntent(reminder, Math.round(reminder.getDate())));
        }
        databaseMigrations.close();

        if (hasSecondaryAddress()) {
            clearDeviceAddress(IntentFilters.UserRole.SECONDARY);
        }

        Intent intent2 = new Intent("newControlViewIntent");
        intent2.setPackage(application.getPackageName());
        application.sendBroadcast(intent2);

        callback.onDone();
    }

    /**
     * Clearing needs the profile first, so it continues in the getProfile callback.
     */
    private void clearPrimaryAsync(DoneCallback callback) {
        MainApplication application = (MainApplication) getApplication();
        application.getProfile(profile -> clearPrimaryDrug(application, callback, profile));
    }

    /**
     * Logs a change event with a reminder's hour, minute and dosage, passing 0 where the removal
     * paths pass 1.
     */
    private void saveReminderEvent(ReminderDO reminder) {
        Calendar mCal = Calendar.getInstance();
        Date mDate = new Date(Math.round(reminder.getDate()));
        mCal.setTime(mDate);
        EventDO reminderEventDO = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 0, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE));
        DataSyncManager.getInstance((MainApplication) getApplication()).saveEvent(reminderEventDO, event -> storeEventOff(event));
    }

    /**
     * Orders by hour of day, then by minute, ignoring the date and seconds. For example 07:40
     * sorts before 21:05 even when dated a day later, and two reminders at 08:00 compare equal.
     */
    private static int compareReminderTimes(Map.Entry<ReminderDO, Pair<Calendar, Integer>> o1, Map.Entry<ReminderDO, Pair<Calendar, Integer>> o2) {
        if (o1.getValue().first.get(Calendar.HOUR_OF_DAY) > o2.getValue().first.get(Calendar.HOUR_OF_DAY)) {
            return 1;
        } else if (o1.getValue().first.get(Calendar.HOUR_OF_DAY) < o2.getValue().first.get(Calendar.HOUR_OF_DAY)) {
            return -1;
        } else if (o1.getValue().first.get(Calendar.MINUTE) > o2.getValue().first.get(Calendar.MINUTE)) {
            return 1;
        } else if (o1.getValue().first.get(Calendar.MINUTE) < o2.getValue().first.get(Calendar.MINUTE)) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Builds the usage summary. left is total doses minus used doses, for example 200 - 50 = 150.
     * days counts whole days from the first puff in the list to the start of today, with a minimum
     * of 1. used counts puffs whose taken flag is true or null, and takenToday counts those on or
     * after midnight. With 20 taken puffs over 10 days, dailyUsage is 2.0, daysLeft is 75, and the
     * empty date is today plus 75 days.
     */
    private UsageReport computeStatistics(NewDrugDO drug, int actualDrugState, long lastBottleChangeDate, List<PuffsDO> puffs, List<ReminderDO> reminders) {
        int left = (int) (drug.getDoses() - actualDrugState);
        int totalDoses = (int) Math.round(drug.getDoses());

        PuffsDO first = (puffs.isEmpty()) ? null : puffs.get(0);
        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        int days = 0;
        if (first != null) {
            long firstPuffDate = first.getDate().longValue();
            long start = todayStart.getTimeInMillis();
            // Integer division drops partial days. A first puff from today gives zero or a
            // negative value, which is clamped to 1 below.
            days = (int) ((start - firstPuffDate) / 1000 / 60 / 60 / 24);
        }
        if (days <= 0) days = 1;

        int reminderDoses = 0;
        for (ReminderDO rem : reminders) {
            // The compound assignment narrows each running sum to int, so adding a dosage of 1.5
            // twice gives 2, not 3.
            reminderDoses += rem.getDosage();
        }

        int used = 0;
        int takenToday = 0;
        for (PuffsDO puff : puffs) {
            long date = puff.getDate().longValue();
            boolean taken = (puff.getTaken() == null || puff.getTaken());
            if (!taken) continue;
            used++;
            if (date >= todayStart.getTimeInMillis()) takenToday++;
        }

        // Days until empty: from the average daily use, else from the daily reminder dosage
        double dailyUsage = 1.0 * used / days;
        int daysLeft;
        // With no taken puffs, for example 150 doses left and reminders summing to 4, daysLeft is
        // 150 / 4 = 37. With no reminder dosage either, it falls back to one dose per day.
        if (dailyUsage != 0) {
            daysLeft = (int) (left / dailyUsage);
        } else if (reminderDoses != 0) {
            daysLeft = left / reminderDoses;
        } else {
            daysLeft = left;
        }

        Calendar lastChangeDate = Calendar.getInstance();
        lastChangeDate.setTimeInMillis(lastBottleChangeDate);

        Calendar emptyDate = Calendar.getInstance();
        emptyDate.add(Calendar.DAY_OF_YEAR, daysLeft);

        return new UsageReport(
                used,
                takenToday,
                dailyUsage,
                left,
                totalDoses,
                lastChangeDate,
                emptyDate
        );
    }

    /**
     * Loads the non-premium state for drugIndex. It posts an error when the drug is unknown or has
     * no stored or no active reminders. The fill level comes from the first stored reminder's
     * used-dose count, while the statistics use the highest count among the active reminders.
     * Pairing reads secondaryAddress directly, so a profile load must have set it.
     */
    private void loadSingleDrug() {
        DatabaseMigrations migrations = new DatabaseMigrations();
        NewDrugDO drug = migrations.findNewDrugById(this.drugIndex);

        List<ReminderDO> r = migrations.getAllReminders(String.valueOf(this.drugIndex));
        if (drug == null || r.isEmpty()) {
            migrations.close();
            stateLiveData.postValue(new Resource<ReminderState2>().setError(null));
            return;
        }

        double actualRangeInDrugDoses = r.get(0).getActualState();
        double dosesLeft = drug.getDoses() - actualRangeInDrugDoses;
        double maximumDoses = drug.getDoses();

        boolean isPaired = !secondaryAddress.isEmpty() && secondaryDrugId == drug.getDrugId().intValue();

        IntentFilters.InhalerType typePaired = null;
        IntentFilters.InhalerColor variantPaired = null;
        if (isPaired) {
            typePaired = Prefs.getSecondaryDeviceType(getApplication());
            variantPaired = Prefs.getSecondaryDeviceVariant(getApplication());
        }

        List<ReminderDO> reminders = migrations.filterActive(migrations.getRemindersForDrug(String.valueOf(this.drugIndex)));
        List<PuffsDO> puffs = migrations.filterActive(migrations.findLongTermPuffsSortedByDate(this.drugIndex));
        // The statistics need at least one active reminder, because maxActualState and the bottle
        // change date both read the first entry.
        if (reminders.isEmpty()) {
            migrations.close();
            stateLiveData.postValue(new Resource<ReminderState2>().setError(null));
            return;
        }
        int actualDrugState = maxActualState(reminders).intValue();
        long lastBottleChangeDate = reminders.get(0).getLastBottleChangeDate().longValue();
        UsageReport stats = computeStatistics(drug, actualDrugState, lastBottleChangeDate, puffs, reminders);

        Map<ReminderDO, Pair<Calendar, Integer>> reminderMap = buildSortedReminderMap(reminders);

        // The level is scaled to 0-10000, so 150 of 200 doses left gives 7500.
        ReminderState2 reminderState = new ReminderState2(
                this.drugIndex,
                drug.getName(),
                drug.getOption(),
                drug.getResourceForLevelableDrugImage(),
                (int) (((dosesLeft / maximumDoses) * 10000)),
                drug.getTypeText(getApplication().getApplicationContext()),
                isPaired,
                Prefs.getDeviceIcon(typePaired, variantPaired),
                stats,
                reminderMap
        );

        stateLiveData.postValue(new Resource<ReminderState2>().setSuccess(reminderState));
        migrations.close();
    }

    /**
     * The premium counterpart of loadSingleDrug. The drug id and used-dose count come from the
     * profile, pairing uses the primary slot, and a missing bottle change date falls back to now.
     * Unlike loadSingleDrug, an empty reminder list is allowed and yields an empty map.
     */
    private void loadProfileDrug(ProfilesDO profile) {
        int drugId = (int) Math.round(profile.getActualDrug());
        DatabaseMigrations migrations = new DatabaseMigrations();
        NewDrugDO drug = migrations.findNewDrugById(drugId);
        if (drug == null || profile.getActualState() == null) {
            migrations.close();
            stateLiveData.postValue(new Resource<ReminderState2>().setError(null));
            return;
        }

        double dosesLeft = drug.getDoses() - profile.getActualState();
        // maximumDoses is a long here, but dividing the double dosesLeft by it stays floating
        // point.
        long maximumDoses = Math.round(drug.getDoses());

        boolean isPaired = !primaryAddress.isEmpty() && primaryDrugId == drug.getDrugId().intValue();

        IntentFilters.InhalerType typePaired = null;
        IntentFilters.InhalerColor variantPaired = null;
        if (isPaired) {
            typePaired = Prefs.getPrimaryDeviceType(getApplication());
            variantPaired = Prefs.getPrimaryDeviceVariant(getApplication());
        }

        long lastBottleChangeDate = profile.getLastBottleChangeDate() != null ? profile.getLastBottleChangeDate().longValue() : Calendar.getInstance().getTimeInMillis();
        List<ReminderDO> reminders = migrations.filterActive(migrations.getRemindersForDrug(String.valueOf(drugId)));
        List<PuffsDO> puffs = migrations.filterActive(migrations.findLongTermPuffsSortedByDate(drugId));
        UsageReport stats = computeStatistics(drug, profile.getActualState().intValue(), lastBottleChangeDate, puffs, reminders);

        Map<ReminderDO, Pair<Calendar, Integer>> reminderMap = buildSortedReminderMap(reminders);

        ReminderState2 reminderState = new ReminderState2(
                drugId,
                drug.getName(),
                drug.getOption(),
                drug.getResourceForLevelableDrugImage(),
                (int) (((dosesLeft / maximumDoses) * 10000)),
                drug.getTypeText(getApplication().getApplicationContext()),
                isPaired,
                Prefs.getDeviceIcon(typePaired, variantPaired),
                stats,
                reminderMap
        );

        stateLiveData.postValue(new Resource<ReminderState2>().setSuccess(reminderState));
        migrations.close();
    }

    /**
     * Returns the largest used-dose count among the reminders. The list must be non-empty and no
     * state may be null, because the comparison unboxes each value.
     */
    private Double maxActualState(List<ReminderDO> reminders) {
        Double actualRangeInDrugDoses = reminders.get(0).getActualState();
        for (ReminderDO reminder : reminders) {
            if (actualRangeInDrugDoses < reminder.getActualState()) {
                actualRangeInDrugDoses = reminder.getActualState();
            }
        }
        return actualRangeInDrugDoses;
    }

    /**
     * Caches the analytics instance for logEvent. No data loads until refreshAsync is called.
     */
    public DrugViewModel(Application application, boolean premium, int drugIndex) {
        super(application);
        this.premium = premium;
        this.drugIndex = drugIndex;
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    public int getDrugIndex() {
        return drugIndex;
    }

    public LiveData<Resource<ReminderState2>> getStateLiveData() {
        return stateLiveData;
    }

    /**
     * True only for premium with loaded data that has planned usages (a combined medication).
     * updateReminderFromJson uses it to decide whether to push the reminder to the primary device.
     */
    public boolean hasPremiumDrugStats() {
        return stateLiveData.getValue() != null && stateLiveData.getValue().getData() != null && this.premium && !stateLiveData.getValue().getData().occurrences().isEmpty();
    }

    /**
     * Stays false until a profile load has cached the address.
     */
    public boolean hasPrimaryAddress() {
        return primaryAddress != null && !primaryAddress.isEmpty();
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Also requires the secondary device to be bound to this screen's drug, so a secondary device
     * paired to another drug gives false.
     */
    public boolean hasSecondaryAddress() {
        return secondaryAddress != null && !secondaryAddress.isEmpty() && secondaryDrugId == drugIndex;
    }

    public void logEvent(String event, Bundle bundle) {
        analytics.logEvent(event, bundle);
    }

    /**
     * Builds a new reminder template for the current drug instead of reading stored ones and
     * passes it to the callback; premium finds the drug through the profile. An unknown drug, a
     * null profile or index -1 means the callback is never called. The non-premium lookup runs on
     * the calling thread.
     */
    public void fetchFirstReminder(ReminderCallback callback) {
        if (this.premium) {
            ((MainApplication) getApplication()).getProfile(profile -> notifyFirstReminder(callback, profile));
        } else if (this.drugIndex != -1) {
            DatabaseMigrations migrations = new DatabaseMigrations();
            NewDrugDO drug = migrations.findNewDrugById(this.drugIndex);
            ReminderDO reminder = drug == null ? null : createReminder(drug);
            migrations.close();
            if (reminder == null) return;
            callback.onReminder(reminder);
        }
    }

    /**
     * Each call starts a new thread, so overlapping calls can post their results in either order.
     */
    public void refreshAsync() {
        new Thread(() -> refreshProfile()).start();
    }

    /**
     * The clearing runs off the calling thread, so the DoneCallback is not delivered on the
     * caller's thread.
     */
    public void resetAsync(DoneCallback callback) {
        new Thread(() -> resetOnBackground(callback)).start();
    }

    /**
     * Premium goes through the profile in changeBottle. Non-premium resets every stored reminder
     * of drugIndex to zero used doses with a new change time, marks each to send, saves and syncs
     * them, all on the calling thread. It then calls onChanged without waiting for the refresh
     * thread.
     */
    public void replaceBottle(ChangeCallback callback) {
        MainApplication application = (MainApplication) getApplication();
        if (this.premium) {
            application.getProfile(profile -> changeBottle(application, callback, profile));
        } else if (this.drugIndex != -1) {
            DatabaseMigrations migrations = new DatabaseMigrations();
            List<ReminderDO> reminders = migrations.getAllReminders(String.valueOf(this.drugIndex));
            for (ReminderDO reminder : reminders) {
                reminder.setActualState(0.0);
                reminder.setLastBottleChangeDate((double) (new Date().getTime()));
                reminder.setToSend(true);

                migrations.saveReminder(reminder);
            }
            migrations.close();
            DataSyncManager.getInstance(application).syncReminders();

            Intent intent = new Intent("eu.soltavia.premium.ACTION_CHANGE_BOTTLE");
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);

            String secondaryAddress = Prefs.getRedDeviceAddress(application);
            int drugId = Prefs.getRedDrug(application);
            // When the secondary device is bound to this drug, the profile's secondary dose count
            // and counter are zeroed as well.
            if (secondaryAddress != null && !secondaryAddress.isEmpty() && drugId == drugIndex) {
                application.getProfile(profile -> clearSecondaryState(application, profile));
            }

            refreshAsync();

            callback.onChanged();
        }
    }

    /**
     * Changes which drug later loads and actions use; state is not reloaded here.
     */
    public void setDrugIndex(int drugIndex) {
        this.drugIndex = drugIndex;
    }

    /**
     * Applies a reminder given as JSON. It parses the reminder with Gson, stamps the local time
     * zone offset and cancels the alarms of any stored reminder with the same id. A dosage of
     * exactly 0.0 then removes it; any other dosage logs it, schedules its alarm and sends its
     * time to the bound devices. In both cases it is saved, synced and announced.
     */
    public void updateReminderFromJson(String json) {
        Gson gson = new Gson();
        ReminderDO reminderDO = gson.fromJson(json, ReminderDO.class);
        reminderDO.setTimezone(AppUtils.getTimeZoneOffset());

        DatabaseMigrations migrations = new DatabaseMigrations();
        ReminderDO prevReminder = migrations.findReminder(reminderDO.getReminderId());

        MainApplication application = (MainApplication) getApplication();

        if (prevReminder != null) {
            AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(application.getReminderBroadcastIntent(prevReminder, Math.round(reminderDO.getDate())));
            alarmManager.cancel(application.getAlarmPendingIntent(prevReminder, Math.round(reminderDO.getDate())));
            alarmManager.cancel(application.getReminderPendingIntent(prevReminder, Math.round(reminderDO.getDate())));
        }

        if (reminderDO.getDosage() == 0.0) {
            migrations.removeReminder(reminderDO);
        } else {
            saveReminderEvent(reminderDO);
            application.scheduleAlarmClock(reminderDO, Math.round(reminderDO.getDate()));

            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(Math.round(reminderDO.getDate()));

            String secondaryAddress = Prefs.getRedDeviceAddress(getApplication());
            // The secondary device gets the time only when it is bound to this reminder's drug.
            // Reaching that check requires the reminder's drug id to parse as an int.
            if (Prefs.getRedDeviceAddress(getApplication()) != null && Prefs.getRedDrug(getApplication()) == Integer.parseInt(reminderDO.getDrugId())) {
                if (application.getService() != null) {
                    application.getService().onRedTimestampRequested(secondaryAddress, new Date(Math.round(reminderDO.getDate())));
                }
            }
            if (hasPremiumDrugStats() && application.getService() != null) {
                application.getService().onPrimaryTimestampRequested(new Date(Math.round(reminderDO.getDate())));
            }
        }

        migrations.saveReminder(reminderDO);
        migrations.close();
        DataSyncManager.getInstance(((MainApplication) getApplication())).syncReminders();

        Intent intent2 = new Intent("newControlViewIntent");
        intent2.setPackage(application.getPackageName());
        application.sendBroadcast(intent2);
    }

    /**
     * Logs the reminder's hour, minute and dosage as an event through DataSyncManager, then
     * deletes the reminder from the local database and broadcasts newControlViewIntent.
     */
    public void removeReminder(ReminderDO reminder) {
        Calendar mCal = Calendar.getInstance();
        Date mDate = new Date(Math.round(reminder.getDate()));
        mCal.setTime(mDate);
        EventDO reminderEventDO = AppUtils.createChangeDrugEvent(reminder.getDrugId(), reminder.getDosage(), (double) new Date().getTime(), 1, mCal.get(Calendar.HOUR_OF_DAY), mCal.get(Calendar.MINUTE));
        DataSyncManager.getInstance((MainApplication) getApplication()).saveEvent(reminderEventDO, event -> storeEventOn(event));
        DatabaseMigrations migrations = new DatabaseMigrations();
        migrations.removeReminder(reminder);
        migrations.close();
        getApplication().sendBroadcast(new Intent("newControlViewIntent"));
    }
}
