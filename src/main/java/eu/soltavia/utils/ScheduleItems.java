/*
 * Pairs a first ScheduleEntry with a list of ScheduleEntry items.
 */
package eu.soltavia.utils;

import java.util.List;

public record ScheduleItems(ScheduleEntry first, List<ScheduleEntry> items) {
}
