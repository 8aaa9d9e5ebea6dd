/*
 * Builds seven-day inhaler usage statistics and publishes them as a Resource through LiveData.
 * load starts a thread that posts a loading or reloading state, waits 500 ms, copies device
 * addresses and drug ids from prefs into fields, then asks the application for the profile.
 * publishStats then builds the rescue entry for the profile's current drug, one regular entry for
 * each other reminder drug, and a flag telling whether other drugs still have removed reminders or
 * puffs. Each entry pairs a drug state with a daily bar chart of taken puffs, the total reminder
 * dosage and an adherence percentage from computeAdherence. The builders read the pref fields, so
 * they only run after loadInBackground has set them.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.data.DatabaseMigrations;

public class MedicationStatsViewModel extends AndroidViewModel {
    /**
     * Moves through loading or reloading, then success or error; getFirstDrugId reads its last
     * dispatched value.
     */
    private final MutableLiveData<Resource<StatisticsData>> result = new MutableLiveData<>();
    private final FirebaseAnalytics analytics;

    /**
     * These four fields are overwritten on each load; an empty key means no device of that kind,
     * and then no drug is marked selected.
     */
    private String rescueKey;
    private int rescueDrugId;
    private String regularKey;
    private int regularDrugId;

    public MedicationStatsViewModel(Application application) {
        super(application);
        // Used only by logEvent.
        this.analytics = FirebaseAnalytics.getInstance(getApplication());
    }

    /**
     * Keeps the first puff of each drug type in the original order, with all null types counting
     * as one group, and changes the list in place; e.g. types [3, 5, 3, null, null] become [3, 5,
     * null].
     */
    private void removeDuplicatePuffs(List<PuffsDO> arrayPuffs) {
        List<PuffsDO> filtered_arrayPuffs = new ArrayList<>();
        for (PuffsDO puffs : arrayPuffs) {
            if (isNewDrugType(puffs, filtered_arrayPuffs)) {
                filtered_arrayPuffs.add(puffs);
            }
        }
        arrayPuffs.clear();
        arrayPuffs.addAll(filtered_arrayPuffs);
    }

    /**
     * Keeps the first reminder of each drugId; a reminder with a null drugId never matches, so
     * every such reminder is kept.
     */
    private void removeDuplicateReminders(List<ReminderDO> arrayReminders) {
        List<ReminderDO> filteredArrayReminders = new ArrayList<>();
        for (ReminderDO reminders : arrayReminders) {
            if (!containsReminderDrug(reminders, filteredArrayReminders)) {
                filteredArrayReminders.add(reminders);
            }
        }
        arrayReminders.clear();
        arrayReminders.addAll(filteredArrayReminders);
    }

    /**
     * Loops over a copy so removing from the original does not throw
     * ConcurrentModificationException.
     */
    private void removeInvalidPuffs(List<PuffsDO> arrayPuffs) {
        // Remove puffs with invalid drugType id
        for (PuffsDO puffsDO : new ArrayList<>(arrayPuffs)) {
            if (puffsDO.getDrugType() == null || puffsDO.getDrugType().doubleValue() == -1.0)
                arrayPuffs.remove(puffsDO);
        }
    }

    /**
     * An id of -1 means no drug is excluded. Drug types are rounded before comparing, so 7.0
     * matches 7.
     */
    private void removePuffsOfDrug(int drugId, List<PuffsDO> puffsDOS) {
        if (drugId == -1) return;
        // Remove puffs of the given drug
        for (PuffsDO puffsDO : new ArrayList<>(puffsDOS)) {
            try {
                if (((int) Math.round(puffsDO.getDrugType().doubleValue())) == drugId)
                    puffsDOS.remove(puffsDO);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Reminders with a null or non-numeric drugId make parseInt throw NumberFormatException; they
     * are caught and kept.
     */
    private void removeRemindersOfDrug(List<ReminderDO> reminders, int actualDrugId) {
        if (actualDrugId == -1) return;
        // Remove reminders of the given drug
        for (ReminderDO reminderDO : new ArrayList<>(reminders)) {
            try {
                if (Integer.parseInt(reminderDO.getDrugId()) == actualDrugId)
                    reminders.remove(reminderDO);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Drops every reminder whose drugId also appears in the filter list, matched by
     * containsReminderDrug.
     */
    private void removeRemindersIn(List<ReminderDO> reminders, List<ReminderDO> filter) {
        List<ReminderDO> filtered = new ArrayList<>();
        for (ReminderDO reminder : reminders) {
            if (!containsReminderDrug(reminder, filter)) filtered.add(reminder);
        }
        reminders.clear();
        reminders.addAll(filtered);
    }

    /**
     * Matches by string equality of drugId; a reminder with a null drugId never matches anything.
     */
    private boolean containsReminderDrug(ReminderDO reminder, List<ReminderDO> reminders) {
        // Returns true if the reminders list contains a ReminderDO with the same drugId as the given reminder
        for (ReminderDO reminder1 : reminders) {
            if (reminder.getDrugId() != null
                    && reminder.getDrugId().equals(reminder1.getDrugId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some drug other than the profile's current one still has a removed reminder with
     * no active reminder of the same drug, or at least one valid puff. With no profile the id is
     * -1, so no drug is excluded.
     */
    private Boolean hasRemindersLeft(ProfilesDO profilesDO) {
        DatabaseMigrations realm = new DatabaseMigrations();
        // Get removed reminders and all reminders
        List<ReminderDO> removedReminders = realm.copyListFromRealm(realm.findRemovedReminders());
        List<ReminderDO> allReminders = realm.getAllReminders();

        // Uses intValue, which truncates, whereas CounterViewModel rounds the same field.
        int actualDrugId = (profilesDO == null ? -1 : profilesDO.getActualDrug().intValue());

        // Remove duplicates and all reminders in removedReminders present also in allReminders
        // Then remove all reminders with drugId equals to profile's actualDrug
        removeDuplicateReminders(removedReminders);
        // Runs after de-duplication, so one active reminder of a drug clears that drug's removed
        // entry.
        removeRemindersIn(removedReminders, allReminders);
        removeRemindersOfDrug(removedReminders, actualDrugId);

        // Get puffs
        List<PuffsDO> puffs = realm.copyListFromRealm(realm.findPuffsDistinctByReminder());

        // Duplicates are dropped first, so all null-type puffs collapse into one, which
        // removeInvalidPuffs then deletes.
        removeDuplicatePuffs(puffs);
        removeInvalidPuffs(puffs);
        removePuffsOfDrug(actualDrugId, puffs);

        // Return true if removedReminders or puffs is not empty
        boolean b = !removedReminders.isEmpty() || !puffs.isEmpty();
        realm.close();
        return b;
    }

    /**
     * Returns null when no reminder ids are found. Otherwise each reminder's percentage is takes *
     * 100 / (dosage * days counted), e.g. dosage 2 over 7 days with 10 takes gives 1000 / 14 =
     * 71.4, so 71. The result is the rounded mean, capped at 100. If every lookup returns null,
     * the mean is 0 / 0 = NaN, which Math.round turns into 0.
     */
    private Integer computeAdherence(int drugId, List<PuffsDO> puffs) {
        DatabaseMigrations realm = new DatabaseMigrations();
        // The window is the seven calendar days ending today: on a Wednesday at 15:30, weekStart
        // becomes the previous Thursday at 00:00.
        Calendar weekStart = Calendar.getInstance();

        // Set weekStart to midnight 6 days ago (to have the beginning of current 7-day period)
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        weekStart.add(Calendar.DAY_OF_MONTH, -6);

        // Set weekEnd to the end of the current 7-day period
        Calendar weekEnd = (Calendar) weekStart.clone();
        // Seven days after weekStart is midnight at the start of tomorrow, so today is fully
        // inside the window.
        weekEnd.add(Calendar.DAY_OF_MONTH, 7);

        // Collect the ids of the reminders in range and of the reminders referenced by taken puffs
        List<ReminderDO> reminders = realm.getRemindersForDrugInRange(drugId, weekStart.getTimeInMillis(), weekEnd.getTimeInMillis());
        // Takes reminders scheduled in the window plus those referenced by taken puffs, so an
        // older reminder still counts when one of its doses falls in the window.
        List<String> ids = collectReminderIds(puffs, reminders);

        if (ids.isEmpty()) {
            realm.close();
            return null;
        }

        // Compute percentage of taken puffs for each reminder in timeInterval that belongs to puffs
        List<Integer> percentages = new ArrayList<>();
        for (String id : ids) {
            ReminderDO reminderDO = realm.findReminder(id);

            // Change reminder's timestamp according to its type
            if (reminderDO == null) continue;
            // The date is moved only on the object returned by findReminder, before the counting
            // below reads it.
            switch (classifyReminder(reminderDO, puffs)) {
                case DAY_BEGINNING:
                    // Set reminder's timestamp to the beginning of its day
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(reminderDO.getDate().longValue());
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    // A puff earlier on the same day as the reminder: the count starts from that
                    // day's midnight.
                    reminderDO.setDate((double) c.getTimeInMillis());
                    break;
                case DAY_SUBTRACTION:
                    // A puff on an earlier day: the reminder moves back 86,400,000 ms, one day, so
                    // that day enters the count.
                    reminderDO.setDate(reminderDO.getDate() - 24 * 3600 * 1000);
                    break;
            }

            // Dosage is the per-day target; countTakenDoses caps each day's takes at this value.
            int dosage = reminderDO.getDosage().intValue();
            int takes = 0;
            int k = 0;

            ((Calendar) weekStart.clone()).add(Calendar.DAY_OF_MONTH, 1);

            // Object containing date from reminder's timestamp
            Calendar date = Calendar.getInstance();

            // Object containing date of the end of the day (beginning of next day) upon which stop counting days
            Calendar endDate = Calendar.getInstance();

            // Set date's timestamp to timestamp of reminder
            date.setTimeInMillis(reminderDO.getDate().longValue());

            // Set endDate's timestamp to the day after removal or to the end of the window
            if (reminderDO.getRemoved()) {
                // If removed set endDate timestamp to the next day relative to the deleted timestamp
                endDate.setTimeInMillis(reminderDO.getDeletedDate().longValue());
                // A removed reminder counts through the day of its deletion, up to the next
                // midnight.
                endDate.add(Calendar.DAY_OF_YEAR, 1);
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
            } else {
                // Else set endDate timestamp to weekEnd day
                endDate.setTimeInMillis(weekEnd.getTimeInMillis());
            }

            // Check if reminder's date is before the start of the window
            if (date.getTimeInMillis() < weekStart.getTimeInMillis()) {
                // Case in which date is in the past. Then the traversing must start at the
                // first day of the window, keeping the reminder's time of day
                date.set(Calendar.YEAR, weekStart.get(Calendar.YEAR));
                // Year and day-of-year are taken from weekStart but the time of day is kept; e.g.
                // a reminder at 08:00 ten days ago starts on the window's first day at 08:00.
                date.set(Calendar.DAY_OF_YEAR, weekStart.get(Calendar.DAY_OF_YEAR));
            }

            // Iterate from reminder's date/current day (type discerned) to the end
            // day of the window (attached to the reminder or forced)
            while (date.getTimeInMillis() < endDate.getTimeInMillis() && date.getTimeInMillis() < weekEnd.getTimeInMillis()) {
                // Get a list of puffs associated with current day and count takes for this reminder
                List<PuffsDO> puffsList = filterPuffsOnDay(puffs, date);
                // Each day adds at most dosage takes.
                takes += countTakenDoses(puffsList, reminderDO);
                date.add(Calendar.DAY_OF_YEAR, 1);
                k++;
            }

            // k is 0 when the start date is already past the end date; the divisor is then zero.
            percentages.add((int) Math.round((takes * 100.0) / (dosage * k)));
        }

        realm.close();

        int sum = 0;
        for (Integer percentage : percentages) sum += percentage;

        // 1.0 turns the sum into a double so the mean is rounded rather than truncated; e.g. [71,
        // 100] gives 85.5, which rounds to 86.
        return Math.min((int) Math.round((sum * 1.0) / percentages.size()), 100);
    }

    /**
     * Keeps order: in-range reminder ids first, then reminder ids of taken puffs, where a null
     * taken flag counts as taken, added only if not yet present.
     */
    private static List<String> collectReminderIds(List<PuffsDO> puffs, List<ReminderDO> reminders) {
        List<String> ids = new ArrayList<>();
        for (ReminderDO reminderDO : reminders) {
            ids.add(reminderDO.getReminderId());
        }
        for (PuffsDO puffsDO : puffs) {
            if (puffsDO.getReminderId() != null && (puffsDO.getTaken() == null || puffsDO.getTaken()) && !ids.contains(puffsDO.getReminderId())) {
                ids.add(puffsDO.getReminderId());
            }
        }
        return ids;
    }

    /**
     * Adds index + 1 days to today; since today + 1 and today - 6 share a weekday, index 0 names
     * the day of the first bar, six days ago.
     */
    private String getWeekdayName(int index) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_WEEK, index + 1);
        return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * Counts taken puffs tied to this reminder, capped at its dosage; e.g. dosage 2 and three
     * matching puffs gives 2.
     */
    private int countTakenDoses(List<PuffsDO> puffs, ReminderDO reminderDO) {
        if (puffs.isEmpty()) return 0;
        int dosage = reminderDO.getDosage().intValue();
        int takes = 0;
        for (PuffsDO puff : puffs) {
            if (puff.getReminderId() != null && puff.getReminderId().equals(reminderDO.getReminderId())
                    && (puff.getTaken() == null || puff.getTaken())) {
                if (takes < dosage) takes += 1;
            }
        }
        return takes;
    }

    /**
     * Keeps puffs in the half-open range from midnight of c's day up to the next midnight.
     */
    private List<PuffsDO> filterPuffsOnDay(List<PuffsDO> arrayPuffsDo, Calendar c) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTimeInMillis(c.getTimeInMillis());

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        end.setTimeInMillis(start.getTimeInMillis());
        end.add(Calendar.DAY_OF_YEAR, 1);

        List<PuffsDO> puffsList = new ArrayList<>();
        for (PuffsDO puff : arrayPuffsDo) {
            long time = puff.getDate().longValue();
            if (time >= start.getTimeInMillis() && time < end.getTimeInMillis()) {
                puffsList.add(puff);
            }
        }
        return puffsList;
    }

    /**
     * Builds one entry per distinct reminder drug, leaving out the profile's current drug. Each
     * entry holds a drug state, the seven daily bars of taken puffs, the summed dosage of all
     * reminders for that drug and its adherence.
     */
    private List<Pair<ReminderState, ChartDataSetState>> buildRegularStats(ProfilesDO profilesDO) {
        List<Pair<ReminderState, ChartDataSetState>> regularDrugStats = new ArrayList<>();
        DatabaseMigrations realm = new DatabaseMigrations();

        List<ReminderDO> arrayReminders = realm.getAllReminders();
        removeDuplicateReminders(arrayReminders);
        removeRemindersOfDrug(arrayReminders, (profilesDO == null ? -1 : profilesDO.getActualDrug().intValue()));

        for (ReminderDO reminderDO : arrayReminders) {
            NewDrugDO newDrugDO;
            try {
                // A non-numeric drugId, or a null one, skips the reminder.
                newDrugDO = realm.findNewDrugById(Integer.parseInt(reminderDO.getDrugId()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (newDrugDO == null) continue;

            // The regular device is checked against the prefs copied in loadInBackground, and the
            // secondary device's type and variant are used.
            boolean selected = !regularKey.isEmpty() && regularDrugId == newDrugDO.getDrugId();
            IntentFilters.InhalerType inhalerModel = null;
            IntentFilters.InhalerColor inhalerVariant = null;
            if (selected) {
                inhalerModel = Prefs.getSecondaryDeviceType(getApplication());
                inhalerVariant = Prefs.getSecondaryDeviceVariant(getApplication());
            }
            ReminderState reminder = new ReminderState(
                    newDrugDO.getDrugId(),
                    newDrugDO.getName(),
                    newDrugDO.getResourceForDrugIcon(),
                    false,
                    selected,
                    Prefs.getDeviceIcon(inhalerModel, inhalerVariant),
                    false
            );

            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // Same window start as computeAdherence: midnight six days before today.
            start.add(Calendar.DAY_OF_MONTH, -6);
            List<PuffsDO> puffs = realm.findLongTermPuffsAfter(reminder.id(), start.getTimeInMillis());

            List<ReminderDO> reminderDOList = realm.getRemindersForDrug(String.valueOf(reminder.id()));

            // May be null when the drug has no reminder ids to score.
            Integer percentualTotal = computeAdherence(reminder.id(), puffs);

            List<BarEntry> arrayBarEntry = new ArrayList<>();
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_MONTH, 1);
            // Bar i counts taken puffs between midnight of start + i days and the midnight after,
            // so bar 6 is today; a null taken flag counts as taken.
            for (int i = 0; i < 7; i++) {
                int count = 0;
                for (PuffsDO obj : puffs) {
                    double objDate = obj.getDate();
                    if (objDate >= start.getTimeInMillis() && objDate < end.getTimeInMillis() && (obj.getTaken() == null || obj.getTaken())) {
                        count += 1;
                    }
                }
                arrayBarEntry.add(new BarEntry(i, count));
                start.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.DAY_OF_MONTH, 1);
            }
            BarDataSet barDataSet = new BarDataSet(arrayBarEntry, "lastWeekRegularMedicationUsages");
            int sum = 0;
            // Sums the dosage of every reminder for the drug; e.g. reminders with dosage 2 and 1
            // give 3.
            for (ReminderDO rm : reminderDOList) sum = (int) (sum + rm.getDosage());
            ChartDataSetState barState = new ChartDataSetState(
                    barDataSet,
                    sum,
                    getApplication().getString(R.string.statistics_text_universal),
                    null,
                    percentualTotal
            );
            regularDrugStats.add(new Pair<>(reminder, barState));
        }
        realm.close();
        return regularDrugStats;
    }

    enum DayMatch {
        NONE, DAY_BEGINNING, DAY_SUBTRACTION
    }

    /**
     * The first puff for this reminder dated before the reminder decides the result: a different
     * day-of-year gives DAY_SUBTRACTION, the same gives DAY_BEGINNING, and no such puff gives
     * NONE. Day-of-year is compared without the year.
     */
    private DayMatch classifyReminder(ReminderDO reminderDO, List<PuffsDO> puffs) {
        for (PuffsDO puff : puffs) {
            if (puff.getReminderId() != null) {
                if (puff.getReminderId().equals(reminderDO.getReminderId()) && puff.getDate().longValue() < reminderDO.getDate().longValue()) {
                    Calendar puffDate = Calendar.getInstance();
                    puffDate.setTimeInMillis(puff.getDate().longValue());
                    Calendar remDate = Calendar.getInstance();
                    remDate.setTimeInMillis(reminderDO.getDate().longValue());
                    if (puffDate.get(Calendar.DAY_OF_YEAR) != (remDate.get(Calendar.DAY_OF_YEAR))) {
                        return DayMatch.DAY_SUBTRACTION;
                    } else {
                        return DayMatch.DAY_BEGINNING;
                    }
                }
            }
        }
        return DayMatch.NONE;
    }

    /**
     * Needs a non-null profile, which publishStats checks. Returns null when the current drug is
     * not in the database.
     */
    private Pair<ReminderState, ChartDataSetState> buildRescueStats(ProfilesDO profilesDO) {
        int actualDrugId = profilesDO.getActualDrug().intValue();
        DatabaseMigrations realm = new DatabaseMigrations();

        NewDrugDO newDrugDO = realm.findNewDrugById(actualDrugId);
        if (newDrugDO == null) {
            realm.close();
            return null;
        }

        // The rescue drug is matched against the primary device prefs, and the primary device's
        // type and variant are used.
        boolean selected = !rescueKey.isEmpty() && rescueDrugId == newDrugDO.getDrugId();
        IntentFilters.InhalerType inhalerModel = null;
        IntentFilters.InhalerColor inhalerVariant = null;
        if (selected) {
            inhalerModel = Prefs.getPrimaryDeviceType(getApplication());
            inhalerVariant = Prefs.getPrimaryDeviceVariant(getApplication());
        }
        ReminderState drugState = new ReminderState(
                newDrugDO.getDrugId(),
                newDrugDO.getName(),
                newDrugDO.getResourceForDrugIcon(),
                true,
                selected,
                Prefs.getDeviceIcon(inhalerModel, inhalerVariant),
                false
        );

        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        start.add(Calendar.DAY_OF_MONTH, -6);
        List<PuffsDO> puffs = realm.findLongTermPuffsAfter(drugState.id(), start.getTimeInMillis());

        List<ReminderDO> reminderDOList = realm.getRemindersForDrug(String.valueOf(drugState.id()));
        int sum = 0;
        for (ReminderDO rm : reminderDOList) sum = (int) (sum + rm.getDosage());

        // Adherence is computed only when the drug's reminders have a non-zero total dosage.
        Integer percentualTotal = (sum == 0 ? null : computeAdherence(actualDrugId, puffs));

        List<BarEntry> arrayBarEntry = new ArrayList<>();
        // Gathers exactly the puffs counted in the bars, for the day and night split in
        // buildUsageSummary.
        List<PuffsDO> takenPuffs = new ArrayList<>();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 7; i++) {
            int count = 0;
            for (PuffsDO obj : puffs) {
                double objDate = obj.getDate();
                if (objDate >= start.getTimeInMillis() && objDate < end.getTimeInMillis() && (obj.getTaken() == null || obj.getTaken())) {
                    count += 1;
                    takenPuffs.add(obj);
                }
            }
            arrayBarEntry.add(new BarEntry(i, count));
            start.add(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        BarDataSet barDataSet = new BarDataSet(arrayBarEntry, "lastWeekRescueMedicationUsages");
        // first is the caption text; second is the bar index of the single busiest day, or null.
        Pair<String, Integer> barDescription = buildUsageSummary(takenPuffs, arrayBarEntry);
        realm.close();
        return new Pair<>(
                drugState,
                new ChartDataSetState(
                        barDataSet,
                        sum,
                        barDescription.first,
                        barDescription.second,
                        percentualTotal
                )
        );
    }

    /**
     * Sorts each taken puff into night, before 06:00 on its own day, or day. The caption is no
     * usages, total, night only or day only. The long form names the weekday of the one busiest
     * bar; the short form is used when the maximum is shared. E.g. bars [0,1,3,0,0,0,0] give index
     * 2 and a long caption; bars [0,2,1,2,0,0,0] give a short caption and a null index.
     */
    private Pair<String, Integer> buildUsageSummary(List<PuffsDO> arrayPuffsLastWeek, List<BarEntry> arrayBarEntry) {
        String barDescriptionText = getApplication().getString(R.string.statistics_text_universal);
        Integer barDescriptionDayOfWeek = null;
        int maxValue = 0;
        int countMax = 0;
        int n = 0;
        int nd = 0;
        Calendar passDay = Calendar.getInstance();
        for (PuffsDO puff : arrayPuffsLastWeek) {
            passDay.setTimeInMillis(puff.getDate().longValue());
            passDay.set(Calendar.MILLISECOND, 0);
            passDay.set(Calendar.SECOND, 0);
            passDay.set(Calendar.MINUTE, 0);
            // The cutoff is 06:00 on the puff's own day, so a puff at 05:59 counts as night.
            passDay.set(Calendar.HOUR_OF_DAY, 6);
            // puffs from 00:00:00 to 06:00:00 are considered night puffs, others are day puffs
            if (puff.getDate().longValue() < passDay.getTimeInMillis()) n += 1;
            else nd += 1;
        }

        int t = nd + n;
        if (n == 0 && nd == 0) {
            barDescriptionText = getApplication().getString(R.string.statistics_text_no_usages);
        } else {
            // Compute maxValue and barDescriptionDayOfWeek
            for (BarEntry obj : arrayBarEntry) {
                int value = (int) obj.getY();
                if (value > maxValue) maxValue = value;
            }
            int weekDay = 0;
            for (BarEntry obj : arrayBarEntry) {
                if (obj.getY() == maxValue) {
                    barDescriptionDayOfWeek = weekDay;
                    countMax += 1;
                }
                // weekDay stops advancing at the first maximum, so the stored index is the first
                // busiest bar.
                if (countMax == 0) weekDay += 1;
            }
            if (n > 0) {
                if (nd > 0) {
                    if (countMax > 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_total_usages_short, t);
                    } else if (countMax == 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_total_usages_long, t, getWeekdayName(barDescriptionDayOfWeek));
                    }
                } else if (nd == 0) {
                    if (countMax > 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_night_usages_short, n);
                    } else if (countMax == 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_night_usages_long, n, getWeekdayName(barDescriptionDayOfWeek));
                    }
                }
            } else if (n == 0) {
                if (nd > 0) {
                    if (countMax > 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_day_usages_short, nd);
                    } else if (countMax == 1) {
                        barDescriptionText = getApplication().getString(R.string.statistics_text_day_usages_long, nd, getWeekdayName(barDescriptionDayOfWeek));
                    }
                }
            }
        }
        // A tie or no usage leaves no single day, so the index is cleared.
        if (countMax != 1) {
            barDescriptionDayOfWeek = null;
        }
        return new Pair<>(barDescriptionText, barDescriptionDayOfWeek);
    }

    /**
     * True when no puff in the list has an equal drug type; null matches only null.
     */
    private boolean isNewDrugType(PuffsDO puffsDO, List<PuffsDO> arrayPuffs) {
        for (PuffsDO puff : arrayPuffs) {
            if (puffsDO.getDrugType() == null ? puff.getDrugType() == null : puffsDO.getDrugType().equals(puff.getDrugType()))
                return false;
        }
        return true;
    }

    /**
     * The three builders run in turn and each opens and closes its own database. With no profile
     * there is no rescue entry, and no regular drug is excluded.
     */
    private void publishStats(ProfilesDO profilesDO) {
        Pair<ReminderState, ChartDataSetState> rescueStats = (profilesDO == null ?
                null :
                buildRescueStats(profilesDO)
        );

        List<Pair<ReminderState, ChartDataSetState>> arrayChartDataSet = buildRegularStats(profilesDO);

        Boolean isSetVisible = hasRemindersLeft(profilesDO);

        result.postValue(new Resource<StatisticsData>().setSuccess(new StatisticsData(
                rescueStats,
                arrayChartDataSet,
                isSetVisible
        )));
    }

    /**
     * Keeps the previous data visible through a reloading state when there is any; an interrupted
     * wait posts an error and stops before the prefs are read.
     */
    private void loadInBackground() {
        if (result.getValue() != null && result.getValue().getData() != null)
            result.postValue(new Resource<StatisticsData>().setReloading(result.getValue().getData()));
        else result.postValue(new Resource<StatisticsData>().setLoading());

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            result.postValue(new Resource<StatisticsData>().setError(e));
            return;
        }

        // Prefs are copied before getProfile so the builders in publishStats see current values.
        rescueKey = Prefs.getBlueDeviceAddress(getApplication());
        rescueDrugId = Prefs.getPrimaryDrug(getApplication());
        regularKey = Prefs.getRedDeviceAddress(getApplication());
        regularDrugId = Prefs.getRedDrug(getApplication());

        ((MainApplication) getApplication()).getProfile(this::publishStats);
    }

    /**
     * Returns -1 when there is no data or no rescue entry yet; getValue does not see values still
     * pending from postValue.
     */
    public int getFirstDrugId() {
        if (result.getValue() == null ||
                result.getValue().getData() == null ||
                result.getValue().getData().getRescueUsage() == null) return -1;
        return result.getValue().getData().getRescueUsage().first.id();
    }

    public LiveData<Resource<StatisticsData>> getResult() {
        return result;
    }

    public void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }

    /**
     * Each call starts its own thread, so overlapping loads each post their own states and
     * results.
     */
    public void load() {
        new Thread(this::loadInBackground).start();
    }
}
