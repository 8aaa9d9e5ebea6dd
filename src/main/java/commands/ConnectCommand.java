package commands;

import android.bluetooth.BluetoothGatt;

/**
 * Queued when a device has connected: discovers its services. onServicesDiscovered ends it.
 */
public class ConnectCommand extends GattCommand {

    public ConnectCommand(String address) {
        super(address);
    }

    @Override
    boolean execute(BluetoothGatt gatt) {
        return gatt.discoverServices();
    }
}
