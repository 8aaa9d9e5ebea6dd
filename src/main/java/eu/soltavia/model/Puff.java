package eu.soltavia.model;

import io.realm.RealmObject;
import io.realm.d2_2;
import io.realm.internal.RealmObjectProxy;

/**
 * A Realm model for a stored puff with its timestamp, counter state and coordinates. The public
 * accessors go through realmGet$/realmSet$, so a subclass that overrides those supplies the values
 * in place of these fields.
 */
public class Puff extends RealmObject implements d2_2 {

    private long id;
    private long timestamp;
    private long counterState;
    private double latitude;
    private double longitude;

    /**
     * The call runs only when this instance is a RealmObjectProxy. Plain instances skip it.
     */
    public Puff() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).a();
        }
    }

    /**
     * Reading the field directly would bypass an override of realmGet$counterState.
     */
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

    @Override
    public long realmGet$counterState() {
        return counterState;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    /**
     * Setters delegate here in the same way, so writes reach any overriding subclass.
     */
    @Override
    public void realmSet$counterState(long counterState) {
        this.counterState = counterState;
    }

    @Override
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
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
