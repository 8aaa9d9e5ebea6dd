package eu.soltavia.utils;

import android.util.Pair;

/**
 * Base for dated list rows. Both subclasses set timestamp from a primitive long, so their getters
 * never unbox null.
 */
public class TimedEntry {
    public static class MedicationEntry extends TimedEntry {
        public enum EntryStatus {
            TAKEN,
            SKIPPED,
            PLANNED
        }

        private final String name;
        private final String unit;
        private final int amount;
        private final Pair<Integer, Integer> time;
        private final EntryStatus status;

        public MedicationEntry(String name, String unit, int amount, long timestamp,
                               Pair<Integer, Integer> time, EntryStatus status) {
            this.name = name;
            this.unit = unit;
            this.amount = amount;
            this.timestamp = timestamp;
            this.time = time;
            this.status = status;
        }

        public int getAmount() {
            return amount;
        }

        public String getUnit() {
            return unit;
        }

        public Pair<Integer, Integer> getTime() {
            return time;
        }

        public String getName() {
            return name;
        }

        public EntryStatus getStatus() {
            return status;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public static class ReminderEntry extends TimedEntry {
        private final String label;
        private final int count;

        public ReminderEntry(String label, int count, long timestamp) {
            this.label = label;
            this.count = count;
            this.timestamp = timestamp;
        }

        public int getCount() {
            return count;
        }

        public String getLabel() {
            return label;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Boxed, while the subclass getters return long. A plain TimedEntry leaves it null.
     */
    protected Long timestamp;
}
