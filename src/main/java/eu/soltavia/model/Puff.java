/*
 * Realm-persisted record of one puff with id, timestamp, counter state and location. Public
 * getters and setters go through the realmGet$ and realmSet$ accessors, which touch the plain
 * fields here; for a managed object Realm's proxy subclass overrides those accessors to read and
 * write the database, so other code should use the getters and setters rather than the fields.
 */
package eu.soltavia.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class Puff extends RealmObject {

    private long id;
    private long timestamp;
    private long counterState;
    private double latitude;
    private double longitude;

    /**
     * Only Realm's proxy subclass passes the instanceof check and sets up its object context; a
     * plain new Puff() stays unmanaged until copied into a Realm.
     */
    public Puff() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getCounterState() {
        return realmGet$counterState();
    }

    public long getId() {
        return realmGet$id();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    /**
     * Reads the field directly; a managed proxy replaces this body with a database read.
     */
    public long realmGet$counterState() {
        return counterState;
    }

    public long realmGet$id() {
        return id;
    }

    public double realmGet$latitude() {
        return latitude;
    }

    public double realmGet$longitude() {
        return longitude;
    }

    public long realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$counterState(long counterState) {
        this.counterState = counterState;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCounterState(long counterState) {
        realmSet$counterState(counterState);
    }

    public void setId(long id) {
        realmSet$id(id);
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }
}
