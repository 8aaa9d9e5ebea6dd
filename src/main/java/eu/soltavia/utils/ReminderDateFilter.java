/*
 * Predicate holding a Calendar that accepts a reminder when ControlViewModel.wasDeletedOnDay
 * reports it for that day; the and, negate and or methods delegate to Predicate's defaults.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.ReminderDO;

import java.util.Calendar;
import java.util.function.Predicate;

public final /* synthetic */ class ReminderDateFilter implements Predicate {
    public final Calendar calendar;

    public /* synthetic */ ReminderDateFilter(Calendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public final boolean test(Object obj) {
        // Every tested object must be a ReminderDO, or the cast throws ClassCastException.
        return ControlViewModel.wasDeletedOnDay(this.calendar, (ReminderDO) obj);
    }

    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }
}
