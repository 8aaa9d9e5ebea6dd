package data;

import android.content.Context;

import java.util.UUID;

import app.data.BleConnectionManager;
import exceptions.BluetoothException;

/**
 * The add-on's GATT characteristics, as MainService reads and writes them, and the handle that
 * MainService opens on the phone's Bluetooth LE stack and closes when it stops.
 */
public class DeviceDatabase {

    /**
     * Dose counter: a big-endian int, notified on every use.
     */
    public static final UUID counterUuid = BleConnectionManager.CHAR_A001_UUID;
    /**
     * Usage history: up to 127 big-endian time codes, newest first.
     */
    public static final UUID historyUuid = BleConnectionManager.CHAR_A002_UUID;
    /**
     * The device clock in minutes, read before the history.
     */
    public static final UUID timestampUuid = BleConnectionManager.CHAR_A003_UUID;
    /**
     * Written to move the device clock.
     */
    public static final UUID deviceTimeUuid = BleConnectionManager.CHAR_A004_UUID;
    /**
     * One byte naming the inhaler type; older devices lack it and count as PMDI.
     */
    public static final UUID deviceTypeUuid = BleConnectionManager.CHAR_A005_UUID;

    private BleConnectionManager manager;

    private DeviceDatabase(BleConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * Throws when the phone has no Bluetooth LE or no adapter.
     */
    public static DeviceDatabase open(Context context) throws BluetoothException {
        return new DeviceDatabase(BleConnectionManager.getInstance(context));
    }

    public void close() {
        manager = null;
    }
}
