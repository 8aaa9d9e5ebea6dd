/*
 * Value object for one calendar day: its date, control-level entries, a start and end index, the
 * selected inhaler summary with its candidates, and the day's events. Equality, hashing and the
 * text form all come from the same fields() array, so the three stay in step as long as that array
 * lists every field.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.EventDO;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import records.ValueBase;

/**
 * State of a calendar day with its entries, inhalers and events.
 */
public final class CalendarDayState extends ValueBase {
    private final Calendar date;
    private final List<ControlViewModel.ControlLevel> entries;
    private final int startIndex;
    private final int endIndex;
    private final InhalerSummary selected;
    private final List<InhalerSummary> candidates;
    private final List<EventDO> events;

    /**
     * Stores each argument as given, with no copying or null checks, so later changes to the
     * Calendar or lists passed in also change this object's equality and hash.
     */
    public CalendarDayState(Calendar date, List<ControlViewModel.ControlLevel> entries, int startIndex, int endIndex,
                            InhalerSummary selected, List<InhalerSummary> candidates, List<EventDO> events) {
        this.date = date;
        this.entries = entries;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.selected = selected;
        this.candidates = candidates;
        this.events = events;
    }

    private boolean isEqualTo(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> otherClass = o.getClass();
        // Requires the exact class rather than a subclass; because the class is final, this only
        // rejects objects of other types.
        if (CalendarDayState.class != otherClass) {
            return false;
        }
        // Arrays.equals compares element by element with equals, so the two int indexes compare as
        // boxed Integers and the lists and the Calendar by their own equals.
        return Arrays.equals(fields(), ((CalendarDayState) o).fields());
    }

    /**
     * The order here sets the order used by equals, hashCode and toString, and a field left out of
     * this array is ignored by all three.
     */
    private Object[] fields() {
        return new Object[]{date, entries, startIndex, endIndex, selected, candidates, events};
    }

    public List<EventDO> getEvents() {
        return events;
    }

    public List<ControlViewModel.ControlLevel> getEntries() {
        return entries;
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public final boolean equals(Object o) {
        return isEqualTo(o);
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public List<InhalerSummary> getCandidates() {
        return candidates;
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(CalendarDayState.class, fields());
    }

    public InhalerSummary getSelected() {
        return selected;
    }

    @Override
    public final String toString() {
        // The label string has one semicolon-separated label per entry of fields(), seven in all,
        // in the same order.
        return ObjectFormatter.formatFields(fields(), CalendarDayState.class, "a;b;c;d;e;f;g");
    }
}
