/*
 * A GATT command for GattCommandQueue; execute sends whatever value the characteristic holds when
 * its turn comes.
 */
package commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes the value already set on the characteristic. onCharacteristicWrite ends it.
 */
public class WriteCommand extends GattCommand {

    private final BluetoothGattCharacteristic characteristic;

    public WriteCommand(String address, BluetoothGattCharacteristic characteristic) {
        super(address);
        this.characteristic = characteristic;
    }

    @Override
    boolean execute(BluetoothGatt gatt) {
        // False on a null characteristic or a refused write, and the queue then starts the next
        // command.
        return characteristic != null && gatt.writeCharacteristic(characteristic);
    }
}
