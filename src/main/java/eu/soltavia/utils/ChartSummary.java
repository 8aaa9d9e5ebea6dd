/*
 * Holds a chart's start day, interval, dose counts and a schedule of dates, each paired with three
 * integers, in final fields. The constructor derives totalDays from the first two values, and
 * every getter returns a stored value unchanged.
 */
package eu.soltavia.utils;

import android.util.Pair;

import kotlin.Triple;

import java.util.Calendar;
import java.util.List;

public class ChartSummary {

    private final Integer startDay;
    private final Integer intervalDays;
    private final Integer totalDays;
    /**
     * The list is kept by reference, so later changes the caller makes to it show through
     * getSchedule.
     */
    private final List<Pair<Calendar, Triple<Integer, Integer, Integer>>> schedule;
    private final Integer maxDoses;
    private final Integer remainingDoses;
    private final Integer pillsPerDose;

    public ChartSummary(Integer timeBeforeStart, Integer timeToTake, List<Pair<Calendar, Triple<Integer, Integer, Integer>>> schedule, Integer maxUsages, Integer remainingDoses, Integer pillPerUsage) {
        this.startDay = timeBeforeStart;
        this.intervalDays = timeToTake;
        // totalDays is the sum of the first two arguments: 3 and 7 give 10. A null in either one
        // makes the unboxing throw a NullPointerException.
        this.totalDays = timeBeforeStart + timeToTake;
        this.schedule = schedule;
        this.maxDoses = maxUsages;
        this.remainingDoses = remainingDoses;
        this.pillsPerDose = pillPerUsage;
    }

    public Integer getRemainingDoses() {
        return remainingDoses;
    }

    public Integer getPillsPerDose() {
        return pillsPerDose;
    }

    public Integer getMaxDoses() {
        return maxDoses;
    }

    public Integer getTotalDays() {
        return totalDays;
    }

    public List<Pair<Calendar, Triple<Integer, Integer, Integer>>> getSchedule() {
        return schedule;
    }

    public Integer getIntervalDays() {
        return intervalDays;
    }

    public Integer getStartDay() {
        return startDay;
    }
}
