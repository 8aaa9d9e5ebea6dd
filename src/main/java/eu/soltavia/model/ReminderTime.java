/*
 * Realm-persisted reminder time with a primary-key id, referenced from Reminder through its times
 * list; getters and setters route through the realmGet$ and realmSet$ accessors like the other
 * model classes.
 */
package eu.soltavia.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class ReminderTime extends RealmObject {

    /**
     * Uniqueness covers all ReminderTime objects in the Realm, not just those of one reminder, so
     * ids must not repeat across reminders.
     */
    @PrimaryKey
    private long id;
    private long time;

    public ReminderTime() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getId() {
        return realmGet$id();
    }

    public long getTime() {
        return realmGet$time();
    }

    public long realmGet$id() {
        return this.id;
    }

    public long realmGet$time() {
        return this.time;
    }

    /**
     * A managed proxy overrides this to write the database field instead.
     */
    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$time(long time) {
        this.time = time;
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public void setTime(long time) {
        realmSet$time(time);
    }
}
