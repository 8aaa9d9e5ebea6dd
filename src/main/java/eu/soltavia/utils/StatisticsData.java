package eu.soltavia.utils;

import android.util.Pair;

import java.util.List;

/**
 * One result of the statistics screen: the rescue medication's stats (null without a profile),
 * the stats of each regular medication, and whether the deleted-medications button is shown.
 */
public class StatisticsData {
    private final Pair<ReminderState, ChartDataSetState> rescueUsage;
    private final List<Pair<ReminderState, ChartDataSetState>> regularUsages;
    private final Boolean showDeletedMedications;

    public StatisticsData(Pair<ReminderState, ChartDataSetState> rescueUsage, List<Pair<ReminderState, ChartDataSetState>> regularUsages, Boolean showDeletedMedications) {
        this.rescueUsage = rescueUsage;
        this.regularUsages = regularUsages;
        this.showDeletedMedications = showDeletedMedications;
    }

    public Pair<ReminderState, ChartDataSetState> getRescueUsage() {
        return rescueUsage;
    }

    public List<Pair<ReminderState, ChartDataSetState>> getRegularUsages() {
        return regularUsages;
    }

    public Boolean getShowDeletedMedications() {
        return showDeletedMedications;
    }
}
