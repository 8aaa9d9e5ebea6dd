/*
 * A GATT command that GattCommandQueue starts only when its turn comes and its device has an open
 * connection.
 */
package commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Reads one characteristic. onCharacteristicRead ends it.
 */
public class ReadCommand extends GattCommand {

    private final BluetoothGattCharacteristic characteristic;

    public ReadCommand(String address, BluetoothGattCharacteristic characteristic) {
        super(address);
        this.characteristic = characteristic;
    }

    @Override
    boolean execute(BluetoothGatt gatt) {
        // A null characteristic returns false without touching the stack, so the queue skips this
        // command.
        return characteristic != null && gatt.readCharacteristic(characteristic);
    }
}
