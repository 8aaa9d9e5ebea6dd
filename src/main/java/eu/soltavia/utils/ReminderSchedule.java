package eu.soltavia.utils;

/**
 * The first two components are an InhalerType and an InhalerColor; the rest are clock fields and
 * counts.
 */
public record ReminderSchedule(IntentFilters.InhalerType startPicker,
                               IntentFilters.InhalerColor endPicker,
                               int startHour,
                               int startMinute,
                               int endHour,
                               int endMinute,
                               int pauseMinutes,
                               int repeatCount) {
}
