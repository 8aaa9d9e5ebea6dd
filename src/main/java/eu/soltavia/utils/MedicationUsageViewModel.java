/*
 * Loads one drug's details, a usage bar chart and adherence statistics on background threads and
 * publishes each through LiveData. In profile mode the drug comes from the current profile,
 * fetched through the application's callback. Otherwise it comes from the drugId given to the
 * factory, and -1 means none. buildChartDataSet buckets date-sorted puffs into days, weeks or
 * months by chartViewMode. loadStatistics compares one such period's puffs with reminder dosages
 * and reads the drug last posted by the drug loader, so a drug must be posted before statistics
 * are requested.
 */
package eu.soltavia.utils;

import android.app.Application;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;

import app.data.DatabaseMigrations;

import kotlin.Triple;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import eu.soltavia.MainApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicationUsageViewModel extends AndroidViewModel {
    /**
     * The length of one chart bar and of the statistics window: a day, a week starting Monday, or
     * a calendar month.
     */
    public enum ChartViewMode{
        CHART_VIEW_DAYS, CHART_VIEW_WEEKS, CHART_VIEW_MONTHS
    }

    /**
     * Result of computeDayStatus, which tells loadStatistics how far to move a reminder's start
     * back.
     */
    enum DayStatus {
        NONE, DAY_BEGINNING, DAY_SUBTRACTION
    }

    /**
     * When true, every loader uses the profile's drug and ignores drugId.
     */
    private final boolean profileMode;
    private final int drugId;
    private final boolean remindersEnabled;
    /**
     * Read from preferences in loadDrug. An empty address makes the device flag false even when
     * the drug matches.
     */
    private String savedDrugKey;
    private int savedDrugId;
    private String savedProfileKey;
    private int savedProfileDrugId;
    /**
     * Null when no drug could be resolved. Otherwise it is where loadStatistics reads the drug ID
     * from.
     */
    private final MutableLiveData<ReminderState> drugState = new MutableLiveData<>();
    private final MutableLiveData<BarDataSet> chartDataSet = new MutableLiveData<>();
    private final MutableLiveData<Integer> totalDosage = new MutableLiveData<>();
    private final MutableLiveData<ChartSummary> chartSummary = new MutableLiveData<>();
    /**
     * Read on loader threads by buildChartDataSet and loadStatistics. Change it through
     * setChartViewMode so that the chart is rebuilt.
     */
    private ChartViewMode chartViewMode = ChartViewMode.CHART_VIEW_DAYS;

    public static class ViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final boolean profileMode;
        private final int drugId;
        private final boolean remindersEnabled;

        public ViewModelFactory(Application application, boolean profileMode, int drugId, boolean remindersEnabled) {
            this.application = application;
            this.profileMode = profileMode;
            this.drugId = drugId;
            this.remindersEnabled = remindersEnabled;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Ignores modelClass and always builds this view model from the stored arguments.
            return (T) new MedicationUsageViewModel(application, profileMode, drugId, remindersEnabled);
        }

        @Override
        public ViewModel create(Class modelClass, androidx.lifecycle.viewmodel.CreationExtras extras) {
            // Delegates to the interface default, which calls the one-argument create above, so
            // the extras go unused.
            return ViewModelProvider.Factory.super.create(modelClass, extras);
        }
    }

    public MedicationUsageViewModel(Application application, boolean profileMode, int drugId, boolean remindersEnabled) {
        super(application);
        this.profileMode = profileMode;
        this.drugId = drugId;
        this.remindersEnabled = remindersEnabled;
    }

    private void loadDrug() {
        if (profileMode) {
            // Preferences are read before the profile request because loadDrugForProfile, run in
            // its callback, compares against savedProfileKey and savedProfileDrugId.
            savedProfileKey = Prefs.getBlueDeviceAddress(getApplication());
            savedProfileDrugId = Prefs.getPrimaryDrug(getApplication());
            ((MainApplication)getApplication()).getProfile(profile -> loadDrugForProfile(profile));
        } else if (drugId != -1){
            IntentFilters.InhalerType deviceType = null;
            IntentFilters.InhalerColor deviceVariant = null;
            savedDrugKey = Prefs.getRedDeviceAddress(getApplication());
            savedDrugId = Prefs.getRedDrug(getApplication());
            DatabaseMigrations migrations = new DatabaseMigrations();
            NewDrugDO newDrugDO = migrations.findNewDrugById(drugId);
            // For an unknown drug ID, null is posted and migrations is closed before the early
            // return.
            if (newDrugDO == null) {
                drugState.postValue(null);
                migrations.close();
                return;
            }
            // The flag is true only when an address is stored and its drug equals this one.
            // Otherwise type and variant stay null for getDeviceIcon.
            boolean secondaryDevice = !savedDrugKey.isEmpty() && savedDrugId == newDrugDO.getDrugId();
            if (secondaryDevice) {
                deviceType = Prefs.getSecondaryDeviceType(getApplication());
                deviceVariant = Prefs.getSecondaryDeviceVariant(getApplication());
            }
            // The fourth argument is false here and true in loadDrugForProfile. The last carries
            // remindersEnabled, which the profile path replaces with false.
            ReminderState reminderState = new ReminderState(newDrugDO.getDrugId(), newDrugDO.getName(), newDrugDO.getResourceForDrugIcon(),
                false, secondaryDevice, Prefs.getDeviceIcon(deviceType, deviceVariant), remindersEnabled);
            migrations.close();
            drugState.postValue(reminderState);
        } else {
            drugState.postValue(null);
        }
    }

    /**
     * Turns puffs sorted by ascending date into one bar per period, from the oldest puff's period
     * up to the current one, each bar counting puffs not marked untaken. Example in day mode: a
     * first puff three days ago gives four bars at x 0 to 3. Padding then puts three zero bars in
     * front and shifts the four to x 3 to 6.
     */
    private BarDataSet buildChartDataSet(List<PuffsDO> puffs) {
        List<BarEntry> entries = new ArrayList<>();
        if (puffs.isEmpty()) {
            // With no puffs there are seven zero bars, so the chart keeps its width without data.
            for (int i = 0; i < 7; ++i)
                entries.add(new BarEntry(i, 0));
            return new BarDataSet(entries, "allMedicationUsages");
        }
        List<PuffsDO> remainingPuffs = puffs;
        int i = 0;
        int actualValue = 0;
        int totalValue = 0;
        Calendar begDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        Calendar lastDate = Calendar.getInstance();
        
        // Given the sort order, the first puff is the oldest, and it anchors the first period at
        // its local midnight.
        begDate.setTimeInMillis(puffs.get(0).getDate().longValue());
        begDate.set(Calendar.HOUR_OF_DAY, 0);
        begDate.set(Calendar.MINUTE, 0);
        begDate.set(Calendar.SECOND, 0);
        begDate.set(Calendar.MILLISECOND, 0);
        
        // lastDate starts at today's midnight and below becomes the end of the current period,
        // which bounds the loop.
        lastDate.set(Calendar.HOUR_OF_DAY, 0);
        lastDate.set(Calendar.MINUTE, 0);
        lastDate.set(Calendar.SECOND, 0);
        lastDate.set(Calendar.MILLISECOND, 0);
        
        if (chartViewMode == ChartViewMode.CHART_VIEW_DAYS) {
            endDate = (Calendar) begDate.clone();
            endDate.add(Calendar.DATE, 1);
            lastDate.add(Calendar.DATE, 1);
        } else if (chartViewMode == ChartViewMode.CHART_VIEW_WEEKS) {
            // DAY_OF_WEEK 1 is Sunday. Setting MONDAY stays inside the Calendar's own week, which
            // in Sunday-first locales would jump forward, so a Sunday steps back six days to its
            // Monday instead.
            if (begDate.get(Calendar.DAY_OF_WEEK) == 1)
                begDate.add(Calendar.DAY_OF_WEEK, - 6);
            else
                begDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            endDate = (Calendar) begDate.clone();
            endDate.add(Calendar.DAY_OF_YEAR, 7);
            if (lastDate.get(Calendar.DAY_OF_WEEK) == 1)
                lastDate.add(Calendar.DAY_OF_WEEK, - 6);
            else
                lastDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            lastDate.add(Calendar.DAY_OF_YEAR, 7);
        } else if (chartViewMode == ChartViewMode.CHART_VIEW_MONTHS) {
            begDate.set(Calendar.DAY_OF_MONTH, 1);
            endDate = (Calendar) begDate.clone();
            endDate.add(Calendar.MONTH, 1);
            lastDate.set(Calendar.DAY_OF_MONTH, 1);
            lastDate.add(Calendar.MONTH, 1);
        }
        
        while(begDate.getTimeInMillis() < lastDate.getTimeInMillis()) {
            for (PuffsDO puffsDO : remainingPuffs) {
                long date = puffsDO.getDate().longValue();
                // A missing taken flag counts as taken.
                boolean taken = puffsDO.getTaken() != null ? puffsDO.getTaken() : true;
                // The puffs are sorted, so the first one outside [begDate, endDate) ends this
                // period's scan.
                if (date < begDate.getTimeInMillis() || date >= endDate.getTimeInMillis())
                    break;
                if (taken)
                    ++actualValue;
                ++totalValue;
            }
            entries.add(new BarEntry(i, actualValue));
            if (totalValue != 0) {
                // Drops the puffs just counted, so the next period's scan starts at its own first
                // puff. When none were counted, the list and the zero counters stay as they are.
                remainingPuffs = remainingPuffs.subList(totalValue, remainingPuffs.size());
                totalValue = actualValue = 0;
            }
            switch(chartViewMode) {
                case CHART_VIEW_DAYS:
                    begDate.add(Calendar.DATE, 1);
                    endDate.add(Calendar.DATE, 1);
                    break;
                case CHART_VIEW_WEEKS:
                    begDate.add(Calendar.DAY_OF_YEAR, 7);
                    endDate.add(Calendar.DAY_OF_YEAR, 7);
                    break;
                case CHART_VIEW_MONTHS:
                    begDate.add(Calendar.MONTH, 1);
                    endDate.add(Calendar.MONTH, 1);
                    break;
            }
            ++i;
        }
        
        // Pad the chart on the left so it always shows at least seven bars
        if (entries.size() < 7) {
            List<BarEntry> tmpEntries = new ArrayList<>();
            int barEntriesMissing = 7 - entries.size();
            for (int j = 0 ; j < barEntriesMissing; ++j) {
                tmpEntries.add(new BarEntry(j, 0));
            }
            for (BarEntry entry : entries)
                entry.setX(entry.getX() + barEntriesMissing);
            tmpEntries.addAll(entries);
            entries = tmpEntries;
        }
        
        return new BarDataSet(entries, "allMedicationUsages");
    }

    /**
     * Reloads only the drug state, not the chart.
     */
    private void loadDrugInBackground() {
        new Thread(() -> {
            loadDrug();
        }).start();
    }

    /**
     * Counts this reminder's puffs that are not explicitly marked untaken, capping the count at
     * the reminder's dosage. Example: dosage 2 with three matching puffs gives 2. An empty list
     * returns 0 without reading the dosage.
     */
    private int countTakenDoses(List<PuffsDO> daysPuffs, ReminderDO reminder) {
        if (daysPuffs.isEmpty()) return 0;
        int dosage = reminder.getDosage().intValue();
        int doses = 0;
        for (PuffsDO puffsDO : daysPuffs) {
            if (puffsDO.getReminderId() != null && puffsDO.getReminderId().equals(reminder.getReminderId()) && !Boolean.FALSE.equals(puffsDO.getTaken())) {
                if (doses < dosage) ++doses;
            }
        }
        return doses;
    }

    /**
     * Returns the puffs dated within reminderDate's local day, from its midnight inclusive to the
     * next midnight exclusive. The given Calendar is left unchanged.
     */
    private List<PuffsDO> filterPuffsForDay(List<PuffsDO> puffs, Calendar reminderDate) {
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(reminderDate.getTimeInMillis());
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);

        Calendar dayNext = Calendar.getInstance();
        dayNext.setTimeInMillis(dayStart.getTimeInMillis());
        dayNext.add(Calendar.DAY_OF_YEAR, 1);

        List<PuffsDO> daysPuffs = new ArrayList<>();
        for (PuffsDO puffsDO : puffs) {
            long date = puffsDO.getDate().longValue();
            if (date >= dayStart.getTimeInMillis() && date < dayNext.getTimeInMillis())
                daysPuffs.add(puffsDO);
        }
        return daysPuffs;
    }

    /**
     * Looks for the first puff of this reminder dated before the reminder itself. If that puff
     * falls on the same day of the year, the result is DAY_BEGINNING, and on any other day
     * DAY_SUBTRACTION. No such puff gives NONE. Only DAY_OF_YEAR is compared, not the year.
     */
    private DayStatus computeDayStatus(ReminderDO reminder, List<PuffsDO> daysPuffs) {
        //  Check if day status is beginning or subtraction
        for (PuffsDO puffsDO : daysPuffs) {
            if (puffsDO.getReminderId() != null && puffsDO.getReminderId().equals(reminder.getReminderId()) && puffsDO.getDate().longValue() < reminder.getDate().longValue()) {
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(puffsDO.getDate().longValue());
                Calendar tmp2 = Calendar.getInstance();
                tmp2.setTimeInMillis(reminder.getDate().longValue());
                if (tmp.get(Calendar.DAY_OF_YEAR) == tmp2.get(Calendar.DAY_OF_YEAR)) {
                    return DayStatus.DAY_BEGINNING;
                }
                return DayStatus.DAY_SUBTRACTION;
            }
        }
        return DayStatus.NONE;
    }

    /**
     * The profile-mode counterpart of the drugId branch in loadMedicationTotals: it builds the
     * chart and the summed reminder dosage for the profile's drug, or posts null for both when
     * there is no profile.
     */
    private void loadChartData(ProfilesDO profile) {
        if (profile != null) {
            // The profile's drug value is rounded to an int ID.
            int drugId = (int) Math.round(profile.getActualDrug());
            DatabaseMigrations migrations = new DatabaseMigrations();
            List<PuffsDO> puffs = migrations.copyListFromRealm(migrations.findLongTermPuffsSortedByDate(drugId));
            List<ReminderDO> reminders = migrations.getRemindersForDrug(String.valueOf(drugId));
            BarDataSet dataSet = buildChartDataSet(puffs);
            int total = 0;
            // The total dosage is the sum of the dosages of every reminder the drug has.
            for (ReminderDO reminderDO : reminders)
                total = (int) (total + reminderDO.getDosage());
            migrations.close();
            chartDataSet.postValue(dataSet);
            totalDosage.postValue(total);
        } else {
            chartDataSet.postValue(null);
            totalDosage.postValue(null);
        }
    }

    private void loadMedicationTotals() {
        // Profile mode answers through the application's profile callback, so both values are
        // posted from there.
        if (profileMode) {
            ((MainApplication)getApplication()).getProfile(profile -> loadChartData(profile));
        } else if (drugId != -1) {
            DatabaseMigrations migrations = new DatabaseMigrations();
            NewDrugDO newDrugDO = migrations.findNewDrugById(drugId);
            List<PuffsDO> puffs = migrations.copyListFromRealm(migrations.findLongTermPuffsSortedByDate(newDrugDO.getDrugId()));
            List<ReminderDO> reminders = migrations.getRemindersForDrug(String.valueOf(newDrugDO.getDrugId()));
            BarDataSet dataSet = buildChartDataSet(puffs);
            int total = 0;
            for (ReminderDO reminderDO : reminders)
                total = (int) (total + reminderDO.getDosage());
            migrations.close();
            chartDataSet.postValue(dataSet);
            totalDosage.postValue(total);
        } else {
            chartDataSet.postValue(null);
            totalDosage.postValue(null);
        }
    }

    /**
     * Orders summary rows by time of day only, hour then minute, ignoring the date. For example,
     * 07:30 sorts before 19:00 whatever day each falls on.
     */
    private static int compareByHour(Pair<Calendar, Triple<Integer, Integer, Integer>> a, Pair<Calendar, Triple<Integer, Integer, Integer>> b) {
        if (a.first.get(Calendar.HOUR_OF_DAY) > b.first.get(Calendar.HOUR_OF_DAY))
            return 1;
        if (a.first.get(Calendar.HOUR_OF_DAY) < b.first.get(Calendar.HOUR_OF_DAY))
            return -1;
        if (a.first.get(Calendar.MINUTE) > b.first.get(Calendar.MINUTE))
            return 1;
        if (a.first.get(Calendar.MINUTE) < b.first.get(Calendar.MINUTE))
            return -1;
        return 0;
    }

    /**
     * Builds the adherence summary for one chartViewMode period, counted from today's midnight and
     * shifted by (int)(endOffset - begOffset) periods. For each reminder found, it counts the
     * planned doses (dosage times the days active in the period), the puffs taken for it and their
     * ratio, then posts the totals. Without a drug state it posts null.
     */
    private void loadStatistics(float begOffset, float endOffset) {
        Calendar begDate = Calendar.getInstance();
        begDate.set(Calendar.MILLISECOND, 0);
        begDate.set(Calendar.SECOND, 0);
        begDate.set(Calendar.MINUTE, 0);
        begDate.set(Calendar.HOUR_OF_DAY, 0);
        // Starts as the current time, and every chartViewMode case below replaces it with the
        // period end.
        Calendar endDate = Calendar.getInstance();

        if (drugState.getValue() != null) {
            int drugId = drugState.getValue().id();
            switch(chartViewMode) {
                case CHART_VIEW_DAYS:
                    // Adding to DAY_OF_WEEK moves whole days, the same as DATE.
                    begDate.add(Calendar.DAY_OF_WEEK, (int) -(begOffset - endOffset));
                    endDate.setTimeInMillis(begDate.getTimeInMillis());
                    endDate.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                case CHART_VIEW_WEEKS:
                    begDate.add(Calendar.WEEK_OF_YEAR, (int) -(begOffset - endOffset));
                    if (begDate.get(Calendar.DAY_OF_WEEK) == 1)
                        begDate.add(Calendar.DAY_OF_WEEK, - 6);
                    else
                        begDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    endDate.setTimeInMillis(begDate.getTimeInMillis());
                    endDate.add(Calendar.DAY_OF_YEAR, 7);
                    break;
                case CHART_VIEW_MONTHS:
                    begDate.add(Calendar.MONTH, (int) -(begOffset - endOffset));
                    begDate.set(Calendar.DAY_OF_MONTH, 1);
                    endDate.setTimeInMillis(begDate.getTimeInMillis());
                    endDate.add(Calendar.MONTH, 1);
                    break;
            }

            DatabaseMigrations migrations = new DatabaseMigrations();
            List<PuffsDO> puffs = migrations.copyListFromRealm(migrations.findLongTermPuffsInRange(drugId, begDate.getTimeInMillis(), endDate.getTimeInMillis()));
            List<ReminderDO> reminders = migrations.getRemindersForDrugInRange(drugId, begDate.getTimeInMillis(),endDate.getTimeInMillis());
            int morningPuffsCount = 0;
            int eveningPuffsCount = 0;
            // Morning and evening tallies are kept only in profile mode or with reminders enabled.
            // Otherwise both stay 0.
            if (profileMode || remindersEnabled) {
                Calendar cal = Calendar.getInstance();
                for (PuffsDO puffsDO : puffs) {
                    long puffDate = puffsDO.getDate().longValue();
                    if (puffDate >= begDate.getTimeInMillis() && puffDate < endDate.getTimeInMillis()) {
                        if (puffsDO.getReminderId() == null) {
                            // Puffs without a reminder are split at 06:00 of their day
                            cal.setTimeInMillis(puffDate);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.HOUR_OF_DAY, 6);
                            if (puffDate < cal.getTimeInMillis()) {
                                ++morningPuffsCount;
                            } else {
                                ++eveningPuffsCount;
                            }
                        }
                    }
                }
            }

            // Maps each reminder ID to the puffs taken for it. Reminders with no such puff are
            // added with 0 so they still appear in the summary.
            Map<String,Integer> count = new HashMap<>();
            int totalCorrectOfAll = 0;
            for (PuffsDO puffsDO : puffs) {
                if (puffsDO.getReminderId() != null && !Boolean.FALSE.equals(puffsDO.getTaken())) {
                    if (count.containsKey(puffsDO.getReminderId())) {
                        count.put(puffsDO.getReminderId(),count.get(puffsDO.getReminderId())+1);
                    } else {
                        count.put(puffsDO.getReminderId(), 1);
                    }
                }
            }
            for (ReminderDO reminderDO : reminders) {
                if (!count.containsKey(reminderDO.getReminderId())) {
                    count.put(reminderDO.getReminderId(), 0);
                }
            }

            List<Pair<Calendar, Triple<Integer, Integer, Integer>>> summary = new ArrayList<>();
            int totalOfAll = 0;
            int totalCorrectRemembersOfAll = 0;
            // IDs with no stored reminder are skipped entirely, so their puffs add to no total.
            for (String reminderId : count.keySet()) {
                ReminderDO reminderDO = migrations.findReminder(reminderId);
                if (reminderDO == null)
                    continue;
                // Captured before the date is shifted below, so the summary sorts by the
                // reminder's own time of day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(reminderDO.getDate().longValue());
                switch (computeDayStatus(reminderDO, puffs)) {
                    case DAY_BEGINNING:
                        Calendar dayStart = Calendar.getInstance();
                        dayStart.setTimeInMillis(reminderDO.getDate().longValue());
                        dayStart.set(Calendar.HOUR_OF_DAY, 0);
                        dayStart.set(Calendar.MINUTE, 0);
                        dayStart.set(Calendar.SECOND, 0);
                        dayStart.set(Calendar.MILLISECOND, 0);
                        // DAY_BEGINNING moves the start to that day's midnight. DAY_SUBTRACTION
                        // moves it back one day (86,400,000 ms), which adds one counted day when
                        // the new start stays inside the period.
                        reminderDO.setDate((double)dayStart.getTimeInMillis());
                        break;
                    case DAY_SUBTRACTION:
                        reminderDO.setDate(reminderDO.getDate() - 86400000.0);
                        break;
                    case NONE:
                    default:
                        break;
                }
                int dosageOfDay = reminderDO.getDosage().intValue();
                Calendar beg = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                beg.setTimeInMillis(reminderDO.getDate().longValue());
                // A removed reminder counts up to the midnight after its deletion day, so that day
                // still counts. Other reminders count to the period end.
                if (reminderDO.getRemoved() && reminderDO.getDeletedDate() != null) {
                    end.setTimeInMillis(reminderDO.getDeletedDate().longValue());
                    end.add(Calendar.DAY_OF_YEAR, 1);
                    end.set(Calendar.HOUR_OF_DAY, 0);
                    end.set(Calendar.MINUTE, 0);
                    end.set(Calendar.SECOND, 0);
                    end.set(Calendar.MILLISECOND, 0);
                } else {
                    end.setTimeInMillis(endDate.getTimeInMillis());
                }
                // A start before the period keeps its time of day but moves to the period's first
                // day.
                if (beg.getTimeInMillis() < begDate.getTimeInMillis()) {
                    beg.set(Calendar.YEAR, begDate.get(Calendar.YEAR));
                    beg.set(Calendar.DAY_OF_YEAR, begDate.get(Calendar.DAY_OF_YEAR));
                }
                int days = 0;
                int daysCorrectRemembers = 0;
                // Runs once per day and stops at the reminder's end or the period end, whichever
                // comes first. Example: dosage 2 over three counted days with 5 doses found gives
                // a total of 6 and 83 percent.
                while (beg.getTimeInMillis() < end.getTimeInMillis() && beg.getTimeInMillis() < endDate.getTimeInMillis()) {
                    daysCorrectRemembers += countTakenDoses(filterPuffsForDay(puffs,beg), reminderDO);
                    beg.add(Calendar.DAY_OF_YEAR, 1);
                    ++days;
                }
                int total = dosageOfDay * days;
                // When total is 0 the row is skipped below, so this ratio goes unused. Values over
                // 100 are capped.
                int percentage = (int)Math.round(daysCorrectRemembers * 100.0 / total);
                percentage = Math.min(percentage, 100);
                if (total != 0) {
                    summary.add(new Pair<>(cal, new Triple<>(total, count.get(reminderId), percentage)));
                }
                Integer totalCorrect = count.get(reminderId);
                if (totalCorrect != null) {
                    totalCorrectOfAll += totalCorrect.intValue();
                }
                totalOfAll += total;
                totalCorrectRemembersOfAll += daysCorrectRemembers;
            }
            migrations.close();

            Collections.sort(summary, (a, b) -> compareByHour(a, b));

            // Where both sums are 0, 0/0 gives NaN and Math.round turns it into 0.
            int percentageForAll = (int)Math.round(totalCorrectRemembersOfAll * 100.0 / totalOfAll);
            percentageForAll = Math.min(percentageForAll,100);
            ChartSummary layoutSummary = new ChartSummary(morningPuffsCount, eveningPuffsCount, summary, totalOfAll, totalCorrectOfAll, percentageForAll);
            chartSummary.postValue(layoutSummary);
        } else {
            chartSummary.postValue(null);
        }
    }

    private void loadDrugForProfile(ProfilesDO profile) {
        if (profile != null) {
            IntentFilters.InhalerType deviceType = null;
            IntentFilters.InhalerColor deviceVariant = null;
            int drugId = (int) Math.round(profile.getActualDrug());
            DatabaseMigrations migrations = new DatabaseMigrations();
            NewDrugDO newDrugDO = migrations.findNewDrugById(drugId);
            if (newDrugDO == null) {
                drugState.postValue(null);
                migrations.close();
                return;
            }
            boolean primaryDevice = !savedProfileKey.isEmpty() && savedProfileDrugId == newDrugDO.getDrugId();
            if (primaryDevice) {
                deviceType = Prefs.getPrimaryDeviceType(getApplication());
                deviceVariant = Prefs.getPrimaryDeviceVariant(getApplication());
            }
            ReminderState reminderState = new ReminderState(newDrugDO.getDrugId(), newDrugDO.getName(), newDrugDO.getResourceForDrugIcon(),
                true, primaryDevice, Prefs.getDeviceIcon(deviceType, deviceVariant), false);
            migrations.close();
            drugState.postValue(reminderState);
        } else {
            drugState.postValue(null);
        }
    }

    /**
     * Reloads drug state, then chart, on one thread, so the drug is posted first: the chart selects
     * a bar, and loadStatisticsInBackground reads the drug. Statistics reload only through it.
     */
    public void refresh() {
        new Thread(() -> {
            loadDrug();
            loadMedicationTotals();
        }).start();
    }

    public void loadChartInBackground() {
        new Thread(() -> {
            loadMedicationTotals();
        }).start();
    }

    public void loadStatisticsInBackground(float begOffset, float endOffset) {
        new Thread(() -> {
            // loadStatistics receives endOffset first, so its shift equals this call's begOffset
            // minus endOffset. For example, (0, 2) in day mode gives the day two days before
            // today.
            loadStatistics(endOffset, begOffset);
        }).start();
    }

    public void setChartViewMode(ChartViewMode viewMode) {
        // The mode changes before the reload starts, so the new thread's buildChartDataSet uses
        // it. Statistics are not reloaded here.
        chartViewMode = viewMode;
        loadChartInBackground();
    }

    public LiveData<Integer> getTotalDosage() {
        return totalDosage;
    }

    public LiveData<BarDataSet> getChartDataSet() {
        return chartDataSet;
    }

    public ChartViewMode getChartViewMode() {
        return chartViewMode;
    }

    public LiveData<ChartSummary> getChartSummary() {
        return chartSummary;
    }

    public LiveData<ReminderState> getDrugState() {
        return drugState;
    }

    public boolean getRemindersEnabled() {
        return remindersEnabled;
    }

}
