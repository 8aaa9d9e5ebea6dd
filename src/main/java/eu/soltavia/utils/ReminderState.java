/*
 * Holds one reminder's row state: id, name, whole-number dosage, enabled, visible and selected
 * flags, and an optional count.
 */
package eu.soltavia.utils;

public record ReminderState(int id, String name, int dosage, boolean enabled, boolean visible, Integer count,
                            boolean selected) {
}
