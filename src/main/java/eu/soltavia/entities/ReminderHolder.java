/*
 * Wraps a stored reminder record with a separate mutable active flag.
 */
package eu.soltavia.entities;

import com.amazonaws.models.nosql.ReminderDO;

public class ReminderHolder {
    public ReminderDO reminder;
    public boolean active;
}
