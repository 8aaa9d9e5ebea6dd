package eu.soltavia.utils;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.DatabaseMigrations;
import eu.soltavia.MainApplication;
import eu.soltavia.activities.Alarm;
import io.realm.Sort;

/**
 * The journal: the list of days, and for the shown day its asthma control, the rescue usages, the
 * regular doses and the notes, PEF and symptom entries. The rescue medication is the profile's
 * actual drug; every other drug with a reminder is a regular one. Work runs on one background
 * thread.
 */
public class ControlViewModel extends AndroidViewModel {

    /**
     * Asthma control of a 7-day period, rated from its rescue usages.
     */
    public enum ControlLevel {
        WELL_CONTROLLED,
        PARTLY_CONTROLLED,
        UNCONTROLLED
    }

    /**
     * Rescue usages from 22:00 to 06:00 count as night usages.
     */
    private static final int NIGHT_START_HOUR = 22;
    private static final int NIGHT_END_HOUR = 6;

    private final MutableLiveData<List<Long>> dates = new MutableLiveData<>();
    private final MutableLiveData<Resource<CalendarDayState>> summaries = new MutableLiveData<>();
    private final FirebaseAnalytics analytics;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ControlViewModel(Application application) {
        super(application);
        this.analytics = FirebaseAnalytics.getInstance(application);
        loadDateRange();
    }

    public LiveData<List<Long>> getDates() {
        return dates;
    }

    public LiveData<Resource<CalendarDayState>> getSummaries() {
        return summaries;
    }

    /**
     * The start of today. Days from here on are not over yet.
     */
    public long getCurrentDate() {
        return startOfDay(System.currentTimeMillis());
    }

    /**
     * Publishes the journal days, newest first: today back to the day of the first usage or
     * journal entry.
     */
    public void loadDateRange() {
        executor.execute(() -> {
            long today = getCurrentDate();
            long first = today;
            DatabaseMigrations db = new DatabaseMigrations();
            PuffsDO firstPuff = db.findFirstPuff();
            if (firstPuff != null && firstPuff.getDate() != null) {
                first = Math.min(first, startOfDay(firstPuff.getDate().longValue()));
            }
            EventDO firstEvent = db.findFirstUsageEvent();
            if (firstEvent != null && firstEvent.getDate() != null) {
                first = Math.min(first, startOfDay(firstEvent.getDate().longValue()));
            }
            db.close();
            List<Long> days = new ArrayList<>();
            for (long day = today; day >= first; day = addDays(day, -1)) {
                days.add(day);
            }
            dates.postValue(days);
        });
    }

    /**
     * Shows another day: the old day's data is dropped while the new one loads.
     */
    public void showDate(Long date) {
        summaries.setValue(new Resource<CalendarDayState>().setLoading());
        load(startOfDay(date));
    }

    /**
     * Reloads the day after its data changed, keeping the shown data meanwhile.
     */
    public void onDateChanged(Long date) {
        Resource<CalendarDayState> current = summaries.getValue();
        summaries.setValue(new Resource<CalendarDayState>().setReloading(current != null ? current.getData() : null));
        load(startOfDay(date));
    }

    /**
     * Records the regular reminder as taken or skipped on the day, replacing what was recorded
     * before; PLANNED only removes the record.
     */
    public void recordStatus(String reminderId, Long day, TimedEntry.MedicationEntry.EntryStatus status) {
        Application application = getApplication();
        executor.execute(() -> {
            long dayStart = startOfDay(day);
            DatabaseMigrations db = new DatabaseMigrations();
            List<ReminderDO> reminders = db.getAllReminders();
            reminders.addAll(db.copyListFromRealm(db.findRemovedReminders()));
            ReminderDO reminder = reminders.stream().filter(new ReminderIdPredicate(reminderId)).findFirst().orElse(null);
            if (reminder == null) {
                db.close();
                return;
            }
            List<PuffsDO> recorded = db.getPuffsForReminderInRange(reminderId, dayStart, addDays(dayStart, 1));
            db.realm.beginTransaction();
            for (PuffsDO puff : recorded) {
                puff.setDeleted(true);
                puff.setToSend(true);
            }
            db.realm.commitTransaction();
            db.close();
            if (status == TimedEntry.MedicationEntry.EntryStatus.PLANNED) {
                sendRefresh(application);
                return;
            }
            // The task saves one record per dose and announces the change itself.
            long time = timeOnDay(reminder, dayStart);
            Alarm.PuffSaveTask task = new Alarm.PuffSaveTask();
            task.context = application;
            task.reminderId = reminderId;
            task.reminderTime = time;
            task.date = new Date(time);
            task.taken = status == TimedEntry.MedicationEntry.EntryStatus.TAKEN;
            task.execute();
        });
    }

    /**
     * Marks the usage deleted; it is sent again so the deletion reaches the cloud too.
     */
    public void deletePuff(TimedEntry.ReminderEntry entry) {
        Application application = getApplication();
        executor.execute(() -> {
            DatabaseMigrations db = new DatabaseMigrations();
            PuffsDO puff = db.findPuffById(entry.getPuffId());
            if (puff != null) {
                db.realm.beginTransaction();
                puff.setDeleted(true);
                puff.setToSend(true);
                db.realm.commitTransaction();
            }
            db.close();
            sendRefresh(application);
        });
    }

    public void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        executor.shutdown();
    }

    public static boolean matchesReminderId(String reminderId, ReminderDO reminderDO) {
        return reminderId != null && reminderId.equals(reminderDO.getReminderId());
    }

    /**
     * True for a removed reminder deleted on the given day or later, so that it still counts on
     * that day.
     */
    public static boolean wasDeletedOnDay(Calendar day, ReminderDO reminderDO) {
        return reminderDO.getRemoved() && reminderDO.getDeletedDate() != null
                && reminderDO.getDeletedDate().longValue() >= startOfDay(day.getTimeInMillis());
    }

    /**
     * Rates the 7 days ending with the day that starts at dayStart, from the rescue usages among
     * the puffs, after the US rescue-use thresholds: use on at most 2 days and no night use is
     * well controlled; 4 or more night uses, or use on all 7 days, is uncontrolled; anything
     * between is partly controlled.
     */
    public static ControlLevel rateWeek(List<PuffsDO> rescuePuffs, long dayStart) {
        int[] uses = countUses(rescuePuffs, addDays(dayStart, -6), addDays(dayStart, 1));
        int nightUses = uses[0];
        int daysWithUse = uses[2];
        if (nightUses >= 4 || daysWithUse == 7) {
            return ControlLevel.UNCONTROLLED;
        }
        if (nightUses > 0 || daysWithUse > 2) {
            return ControlLevel.PARTLY_CONTROLLED;
        }
        return ControlLevel.WELL_CONTROLLED;
    }

    /**
     * Counts the taken usages in [start, end): night usages, day usages, and the days with any
     * day usage.
     */
    private static int[] countUses(List<PuffsDO> puffs, long start, long end) {
        int night = 0;
        int day = 0;
        Set<Long> days = new HashSet<>();
        Calendar calendar = Calendar.getInstance();
        for (PuffsDO puff : puffs) {
            if (puff.getDate() == null || Boolean.FALSE.equals(puff.getTaken())) {
                continue;
            }
            long time = puff.getDate().longValue();
            if (time < start || time >= end) {
                continue;
            }
            calendar.setTimeInMillis(time);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR) {
                night++;
            } else {
                day++;
                days.add(startOfDay(time));
            }
        }
        return new int[]{night, day, days.size()};
    }

    private void load(long dayStart) {
        MainApplication application = getApplication();
        application.getProfile(profile -> { if (executor.isShutdown()) return; executor.execute(() -> {
            int rescueDrugId = profile != null && profile.getActualDrug() != null ? profile.getActualDrug().intValue() : -1;
            DatabaseMigrations db = new DatabaseMigrations();
            try {
                summaries.postValue(new Resource<CalendarDayState>().setSuccess(buildDay(db, dayStart, rescueDrugId)));
            } catch (RuntimeException e) {
                summaries.postValue(new Resource<CalendarDayState>().setError(e));
            } finally {
                db.close();
            }
        }); });
    }

    private CalendarDayState buildDay(DatabaseMigrations db, long dayStart, int rescueDrugId) {
        Application application = getApplication();
        long dayEnd = addDays(dayStart, 1);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayStart);

        // The seven levels run from six days before the shown day to the shown day itself.
        List<PuffsDO> rescuePuffs = rescueDrugId == -1 ? new ArrayList<>()
                : db.copyListFromRealm(db.findLongTermPuffsInRange(rescueDrugId, addDays(dayStart, -12), dayEnd));
        List<ControlLevel> levels = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            levels.add(rateWeek(rescuePuffs, addDays(dayStart, -i)));
        }
        int[] weekUses = countUses(rescuePuffs, addDays(dayStart, -6), dayEnd);

        InhalerSummary rescue = null;
        NewDrugDO rescueDrug = rescueDrugId == -1 ? null : db.findNewDrugById(rescueDrugId);
        if (rescueDrug != null) {
            List<TimedEntry> usages = new ArrayList<>();
            for (PuffsDO puff : rescuePuffs) {
                if (puff.getDate() != null && puff.getDate() >= dayStart && puff.getDate() < dayEnd
                        && !Boolean.FALSE.equals(puff.getTaken())) {
                    usages.add(new TimedEntry.ReminderEntry(puff.getPuffId(), rescueDrug.getResourceForDrugIcon(), puff.getDate().longValue()));
                }
            }
            usages.sort((a, b) -> Long.compare(((TimedEntry.ReminderEntry) a).getTimestamp(), ((TimedEntry.ReminderEntry) b).getTimestamp()));
            boolean paired = !Prefs.getBlueDeviceAddress(application).isEmpty() && Prefs.getPrimaryDrug(application) == rescueDrugId;
            rescue = new InhalerSummary(rescueDrugId, rescueDrug.getName(), InhalerSummary.InhalerType.RESCUE,
                    rescueDrug.getResourceForDrugIcon(), paired,
                    deviceIcon(Prefs.getPrimaryDeviceType(application), Prefs.getPrimaryDeviceVariant(application)),
                    usages.size(), 0, usages);
        }

        // Reminders of the day by drug: the active ones that had started, and the removed ones
        // that were deleted on the day or later.
        List<ReminderDO> reminders = db.getAllReminders();
        List<ReminderDO> removed = db.copyListFromRealm(db.findRemovedReminders());
        removed.removeIf(new ReminderDateFilter(day).negate());
        reminders.addAll(removed);
        Map<String, List<ReminderDO>> byDrug = new LinkedHashMap<>();
        for (ReminderDO reminder : reminders) {
            if (reminder.getDrugId() == null || reminder.getDate() == null || reminder.getDate() >= dayEnd
                    || reminder.getDrugId().equals(String.valueOf(rescueDrugId))) {
                continue;
            }
            byDrug.computeIfAbsent(reminder.getDrugId(), id -> new ArrayList<>()).add(reminder);
        }
        List<InhalerSummary> regular = new ArrayList<>();
        for (Map.Entry<String, List<ReminderDO>> drugReminders : byDrug.entrySet()) {
            int drugId;
            try {
                drugId = Integer.parseInt(drugReminders.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            NewDrugDO drug = db.findNewDrugById(drugId);
            if (drug == null) {
                continue;
            }
            List<TimedEntry> doses = new ArrayList<>();
            int taken = 0;
            int planned = 0;
            for (ReminderDO reminder : drugReminders.getValue()) {
                long time = timeOnDay(reminder, dayStart);
                List<PuffsDO> recorded = new ArrayList<>(db.getPuffsForReminderInRange(reminder.getReminderId(), dayStart, dayEnd));
                recorded.sort((a, b) -> Double.compare(a.getDate(), b.getDate()));
                int dosage = reminder.getDosage() == null ? 0 : reminder.getDosage().intValue();
                for (int k = 0; k < dosage; k++) {
                    TimedEntry.MedicationEntry.EntryStatus status = TimedEntry.MedicationEntry.EntryStatus.PLANNED;
                    if (k < recorded.size()) {
                        status = Boolean.FALSE.equals(recorded.get(k).getTaken())
                                ? TimedEntry.MedicationEntry.EntryStatus.SKIPPED
                                : TimedEntry.MedicationEntry.EntryStatus.TAKEN;
                    }
                    if (status == TimedEntry.MedicationEntry.EntryStatus.TAKEN) {
                        taken++;
                    }
                    doses.add(new TimedEntry.MedicationEntry(reminder.getReminderId(), drug.getName(),
                            drug.getResourceForDrugIcon(), time, new Pair<>(dosage, k + 1), status));
                }
                planned += dosage;
            }
            doses.sort((a, b) -> Long.compare(((TimedEntry.MedicationEntry) a).getTimestamp(), ((TimedEntry.MedicationEntry) b).getTimestamp()));
            boolean paired = !Prefs.getRedDeviceAddress(application).isEmpty() && Prefs.getRedDrug(application) == drugId;
            regular.add(new InhalerSummary(drugId, drug.getName(), InhalerSummary.InhalerType.REGULAR,
                    drug.getResourceForDrugIcon(), paired,
                    deviceIcon(Prefs.getSecondaryDeviceType(application), Prefs.getSecondaryDeviceVariant(application)),
                    taken, planned, doses));
        }

        List<EventDO> events = db.realm.copyFromRealm(db.realm.where(EventDO.class)
                .equalTo("type", 1D)
                .equalTo("removed", false)
                .greaterThanOrEqualTo("date", (double) dayStart)
                .lessThan("date", (double) dayEnd)
                .sort("date", Sort.ASCENDING)
                .findAll());

        return new CalendarDayState(day, levels, weekUses[0], weekUses[1], rescue, regular, events);
    }

    private static int deviceIcon(IntentFilters.InhalerType type, IntentFilters.InhalerColor variant) {
        Integer icon = Prefs.getDeviceIcon(type, variant);
        return icon == null ? 0 : icon;
    }

    private static void sendRefresh(Application application) {
        Intent intent = new Intent("newControlViewIntent");
        intent.setPackage(application.getPackageName());
        application.sendBroadcast(intent);
    }

    /**
     * The reminder's hour and minute on the day that starts at dayStart.
     */
    private static long timeOnDay(ReminderDO reminder, long dayStart) {
        Calendar reminderTime = Calendar.getInstance();
        reminderTime.setTimeInMillis(Math.round(reminder.getDate()));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(dayStart);
        time.set(Calendar.HOUR_OF_DAY, reminderTime.get(Calendar.HOUR_OF_DAY));
        time.set(Calendar.MINUTE, reminderTime.get(Calendar.MINUTE));
        return time.getTimeInMillis();
    }

    private static long startOfDay(long time) {
        return DateRangeUtils.startOfDay(new Date(time)).getTime();
    }

    private static long addDays(long dayStart, int days) {
        return DateRangeUtils.addDays(new Date(dayStart), days).getTime();
    }
}
