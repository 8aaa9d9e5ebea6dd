/*
 * Wraps a puff or an event so both can be sorted together by date. compareTo uses each side's puff
 * date when puff is set, and its event date otherwise. The constructor sets only puff, and event
 * is a package-level field.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.EventDO;
import com.amazonaws.models.nosql.PuffsDO;

public class PuffTimelineEntry implements Comparable<PuffTimelineEntry> {
    public PuffsDO getPuff() {
        return puff;
    }

    public EventDO getEvent() {
        return event;
    }

    PuffsDO puff;
    EventDO event;

    public PuffTimelineEntry(PuffsDO p) {
        puff = p;
    }
    /**
     * An entry whose puff is null is compared through its event, so such an entry must have event
     * set.
     */
    @Override
    public int compareTo(PuffTimelineEntry o) {
        if (puff == null) {
            if (o.puff == null) {
                return event.getDate().compareTo(o.event.getDate());
            }
            return event.getDate().compareTo(o.puff.getDate());
        }
        if (o.puff == null) {
            return puff.getDate().compareTo(o.event.getDate());
        }
        return puff.getDate().compareTo(o.puff.getDate());
    }
}
