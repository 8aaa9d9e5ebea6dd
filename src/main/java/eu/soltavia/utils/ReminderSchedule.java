package eu.soltavia.utils;

/**
 * The first two components are a DeviceType and a DeviceColor; the rest are clock fields and
 * counts.
 */
public record ReminderSchedule(DeviceSlots.DeviceType startPicker,
                               DeviceSlots.DeviceColor endPicker,
                               int startHour,
                               int startMinute,
                               int endHour,
                               int endMinute,
                               int pauseMinutes,
                               int repeatCount) {
}
