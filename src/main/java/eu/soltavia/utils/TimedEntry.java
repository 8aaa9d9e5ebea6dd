/*
 * Base type for timeline rows that carry a timestamp. The timestamp is set by the subclass
 * constructors and read through their getters. MedicationEntry adds a reminder id, drug name, icon
 * resource, a pair of integers and a taken, skipped or planned status; ReminderEntry adds a puff
 * id and an icon resource. All subclass fields are final, and each getter returns its stored
 * value.
 */
package eu.soltavia.utils;

import android.util.Pair;

public class TimedEntry {
    public static class MedicationEntry extends TimedEntry {
        public enum EntryStatus {
            TAKEN,
            SKIPPED,
            PLANNED
        }

        private final String reminderId;
        private final String drugName;
        private final int drugIconResId;
        private final Pair<Integer, Integer> doseCountAndNumber;
        private final EntryStatus status;

        public MedicationEntry(String reminderId, String drugName, int drugIconResId, long timestamp,
                               Pair<Integer, Integer> doseCountAndNumber, EntryStatus status) {
            this.reminderId = reminderId;
            this.drugName = drugName;
            this.drugIconResId = drugIconResId;
            this.timestamp = timestamp;
            this.doseCountAndNumber = doseCountAndNumber;
            this.status = status;
        }

        public int getDrugIconResId() {
            return drugIconResId;
        }

        public String getDrugName() {
            return drugName;
        }

        public Pair<Integer, Integer> getDoseCountAndNumber() {
            return doseCountAndNumber;
        }

        public String getReminderId() {
            return reminderId;
        }

        public EntryStatus getStatus() {
            return status;
        }

        /**
         * Unboxes the inherited Long; the constructor always sets it from a primitive long, so it
         * is never null here.
         */
        public long getTimestamp() {
            return timestamp;
        }
    }

    public static class ReminderEntry extends TimedEntry {
        private final String puffId;
        private final int drugIconResId;

        public ReminderEntry(String puffId, int drugIconResId, long timestamp) {
            this.puffId = puffId;
            this.drugIconResId = drugIconResId;
            this.timestamp = timestamp;
        }

        public int getDrugIconResId() {
            return drugIconResId;
        }

        public String getPuffId() {
            return puffId;
        }

        /**
         * Unboxes the inherited Long; the constructor always sets it from a primitive long, so it
         * is never null here.
         */
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Boxed and set only by subclass constructors; a plain TimedEntry keeps null.
     */
    protected Long timestamp;
}
