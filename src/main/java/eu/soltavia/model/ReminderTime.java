package eu.soltavia.model;

import io.realm.RealmObject;
import io.realm.h2_2;
import io.realm.internal.RealmObjectProxy;

/**
 * A Realm model for one reminder time, paired with an id. Accessors route through
 * realmGet$/realmSet$ so an overriding subclass is used.
 */
public class ReminderTime extends RealmObject implements h2_2 {

    private long id;
    private long time;

    /**
     * The call runs only for RealmObjectProxy instances.
     */
    public ReminderTime() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).a();
        }
    }

    public long getId() {
        return realmGet$id();
    }

    public long getTime() {
        return realmGet$time();
    }

    @Override
    public long realmGet$id() {
        return this.id;
    }

    @Override
    public long realmGet$time() {
        return this.time;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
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
