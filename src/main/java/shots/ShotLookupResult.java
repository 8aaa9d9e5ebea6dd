package shots;

import java.util.List;

/**
 * What ShotLookup.lookup found: one item per 7-day period, newest first.
 */
public class ShotLookupResult {

    public List<Item> items;

    public static class Item {
        public final Record record;

        public Item(Record record) {
            this.record = record;
        }
    }

    public static class Record {
        /**
         * The ControlViewModel.ControlLevel ordinal of the period.
         */
        public final int controlLevel;
        public final long dayStart;

        public Record(int controlLevel, long dayStart) {
            this.controlLevel = controlLevel;
            this.dayStart = dayStart;
        }
    }
}
