/*
 * Groups a thread id, its thread type, the report it concerns and its note items into one value
 * object. Equality, hashing and the text form are all derived from one fields array, so two
 * threads are equal only when all four parts are equal.
 */
package eu.soltavia.utils;

import java.util.Arrays;
import java.util.List;

import records.ValueBase;

/**
 * A message thread about a report or a video consultation.
 */
public final class ReportThreadItem extends ValueBase {
    private final long threadId;
    private final ThreadType type;
    private final Report report;
    private final List<ReportNotesItem> items;

    public ReportThreadItem(long threadId, ThreadType type, Report report, List<ReportNotesItem> items) {
        this.threadId = threadId;
        this.type = type;
        this.report = report;
        this.items = items;
    }

    private boolean isEqualTo(Object o) {
        if (o == null) {
            return false;
        }
        Class<?> otherClass = o.getClass();
        if (ReportThreadItem.class != otherClass) {
            return false;
        }
        // The long id is boxed to a Long in fields(), so ids compare by value, and the item lists
        // compare element by element via List.equals.
        return Arrays.equals(fields(), ((ReportThreadItem) o).fields());
    }

    private Object[] fields() {
        return new Object[]{threadId, type, report, items};
    }

    public Report getReport() {
        return report;
    }

    public long getThreadId() {
        return threadId;
    }

    public List<ReportNotesItem> getItems() {
        return items;
    }

    @Override
    public final boolean equals(Object o) {
        return isEqualTo(o);
    }

    public ThreadType getType() {
        return type;
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(ReportThreadItem.class, fields());
    }

    @Override
    public final String toString() {
        // There is one semicolon-separated label per field, in fields() order.
        return ObjectFormatter.formatFields(fields(), ReportThreadItem.class, "a;b;c;d");
    }

    /**
     * An enum with posible thread types.
     */
    public enum ThreadType {
        REPORT_THREAD,
        VIDEOCONSULTATION_THREAD
    }
}
