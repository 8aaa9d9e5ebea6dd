package app.data;

import android.content.Context;

import com.amazonaws.models.nosql.ConnectionEventDO;

import java.util.HashMap;
import java.util.Map;

import eu.soltavia.utils.ConnectionState;
import eu.soltavia.utils.Prefs;

/**
 * Keeps the connection timeline of each device: every new ConnectionState (as its ordinal) ends
 * the device's open ConnectionEventDO and opens the next one. Events are stored with toSend set,
 * so DataSyncManager.syncConnectionEvents uploads them; DeviceTimeline shows them.
 */
public class DeviceStatusReporter {

    private static DeviceStatusReporter instance;

    private final Context context;
    /**
     * The last state stored per address, so a state reported again, as a scan does for every
     * round, does not split the open event.
     */
    private final Map<String, Integer> states = new HashMap<>();

    private DeviceStatusReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceStatusReporter getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStatusReporter(context);
        }
        return instance;
    }

    /**
     * Records a new state for the device. A null or empty address, as in a search for a device
     * not yet known, records nothing.
     */
    public synchronized void setStatus(int state, String address) {
        if (address == null || address.isEmpty()) {
            return;
        }
        Integer last = states.get(address);
        if (last != null && last == state) {
            return;
        }
        states.put(address, state);
        DatabaseMigrations db = new DatabaseMigrations();
        endOpenEvent(db, address);
        ConnectionEventDO event = new ConnectionEventDO();
        event.setMac(address);
        event.setNewConnectionState(state);
        db.saveConnectionEvent(event);
        db.close();
    }

    /**
     * The app has started: both stored devices get an APP_START event.
     */
    public void reportStatus() {
        setStatus(ConnectionState.APP_START.ordinal(), Prefs.getBlueDeviceAddress(context));
        setStatus(ConnectionState.APP_START.ordinal(), Prefs.getRedDeviceAddress(context));
    }

    /**
     * A scan for both stored devices has started.
     */
    public void onSearchStarted() {
        setStatus(ConnectionState.SEARCHING.ordinal(), Prefs.getBlueDeviceAddress(context));
        setStatus(ConnectionState.SEARCHING.ordinal(), Prefs.getRedDeviceAddress(context));
    }

    /**
     * A scan result needs no event of its own: the SEARCHING event lasts until a connect starts.
     */
    public void onDeviceScanned() {
    }

    /**
     * Bluetooth went off and every connection was closed: the open events of all devices end and
     * the next state of each device starts a new one.
     */
    public synchronized void reset() {
        DatabaseMigrations db = new DatabaseMigrations();
        for (String address : states.keySet()) {
            endOpenEvent(db, address);
        }
        db.close();
        states.clear();
    }

    private static void endOpenEvent(DatabaseMigrations db, String address) {
        ConnectionEventDO open = db.findLatestConnectionEvent(address);
        if (open != null) {
            open.setEndDate(System.currentTimeMillis());
            open.setToSend(true);
            db.saveConnectionEvent(open);
        }
    }
}
