/*
 * Matches ReminderDO objects against one fixed reminder id, delegating the comparison to
 * ControlViewModel.matchesReminderId.
 */
package eu.soltavia.utils;

import com.amazonaws.models.nosql.ReminderDO;

import java.util.function.Predicate;

public final class ReminderIdPredicate implements Predicate<ReminderDO> {

    /**
     * Set once at construction and reused for every test call.
     */
    public final String reminderId;

    public ReminderIdPredicate(String reminderId) {
        this.reminderId = reminderId;
    }

    @Override
    public final boolean test(ReminderDO reminderDO) {
        return ControlViewModel.matchesReminderId(this.reminderId, reminderDO);
    }
}
