/*
 * Bundles a reminder's id, name, note, time of day, sound, enabled flag, nullable repeat count,
 * schedule, and a map from each ReminderDO to a Calendar paired with an Integer.
 */
package eu.soltavia.utils;

import android.util.Pair;

import com.amazonaws.models.nosql.ReminderDO;

import java.util.Calendar;
import java.util.Map;

public record ReminderState2(int reminderId,
                             String name,
                             String note,
                             int hour,
                             int minute,
                             String sound,
                             boolean enabled,
                             Integer repeatCount,
                             UsageReport schedule,
                             Map<ReminderDO, Pair<Calendar, Integer>> occurrences) {
}
