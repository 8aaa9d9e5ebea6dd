/*
 * A raw Predicate matching removed ReminderDO objects. Any other argument type fails the cast.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.ReminderDO;

import java.util.function.Predicate;

public final class RemovedReminderPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        ReminderDO reminderDO = (ReminderDO) obj;

        return reminderDO.getRemoved();
    }
}
