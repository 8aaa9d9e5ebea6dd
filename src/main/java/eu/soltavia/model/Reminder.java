/*
 * Realm-persisted drug reminder with sound and vibration flags and a list of ReminderTime entries.
 * As in the other model classes, getters and setters route through realmGet$ and realmSet$
 * accessors that a managed proxy overrides, so the plain fields only hold values while the object
 * is unmanaged.
 */
package eu.soltavia.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Reminder extends RealmObject {

    /**
     * Realm keeps id unique: copyToRealm with an existing id throws, while copyToRealmOrUpdate
     * replaces the stored object.
     */
    @PrimaryKey
    private long id;
    private String drugName;
    private boolean sound;
    private boolean vibration;
    /**
     * Unlike the other fields, times is public; reading it directly skips realmGet$times, which a
     * managed proxy needs to return the stored list.
     */
    public RealmList<ReminderTime> times;

    /**
     * The proxy check lets a managed subclass inject its object context; a plain constructor call
     * leaves the reminder unmanaged.
     */
    public Reminder() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getDrugName() {
        return realmGet$drugName();
    }

    public long getId() {
        return realmGet$id();
    }

    public RealmList<ReminderTime> getTimes() {
        return realmGet$times();
    }

    public boolean isSound() {
        return realmGet$sound();
    }

    public boolean isVibration() {
        return realmGet$vibration();
    }

    public String realmGet$drugName() {
        return this.drugName;
    }

    public long realmGet$id() {
        return this.id;
    }

    public boolean realmGet$sound() {
        return this.sound;
    }

    /**
     * The raw RealmList is returned as stored. getTimes restores the element type.
     */
    public RealmList realmGet$times() {
        return this.times;
    }

    public boolean realmGet$vibration() {
        return this.vibration;
    }

    public void realmSet$drugName(String drugName) {
        this.drugName = drugName;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$sound(boolean sound) {
        this.sound = sound;
    }

    /**
     * Takes a raw RealmList to match realmGet$times; setTimes is the typed entry point.
     */
    public void realmSet$times(RealmList times) {
        this.times = times;
    }

    public void realmSet$vibration(boolean vibration) {
        this.vibration = vibration;
    }

    public void setDrugName(String drugName) {
        realmSet$drugName(drugName);
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public void setSound(boolean sound) {
        realmSet$sound(sound);
    }

    public void setTimes(RealmList<ReminderTime> times) {
        realmSet$times(times);
    }

    public void setVibration(boolean vibration) {
        realmSet$vibration(vibration);
    }
}
