/*
 * Pairs a start and end Date as mutable public fields; no order between them is checked.
 */
package eu.soltavia.entities;

import java.util.Date;

public class DateRange {
    public Date start;
    public Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }
}
