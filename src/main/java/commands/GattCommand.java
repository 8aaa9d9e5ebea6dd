package commands;

import android.bluetooth.BluetoothGatt;

/**
 * One GATT operation on one device. GattCommandQueue runs them one at a time, because a
 * BluetoothGatt accepts a new operation only after the callback of the previous one.
 */
public abstract class GattCommand {

    public final String address;

    protected GattCommand(String address) {
        this.address = address;
    }

    /**
     * Starts the operation. Returns false when it could not be started, so no callback will
     * follow.
     */
    abstract boolean execute(BluetoothGatt gatt);
}
