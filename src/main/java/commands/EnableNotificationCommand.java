package commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Writes a descriptor whose value is already set to ENABLE_NOTIFICATION_VALUE, so the device
 * starts notifying. onDescriptorWrite ends it.
 */
public class EnableNotificationCommand extends GattCommand {

    private final BluetoothGattDescriptor descriptor;

    public EnableNotificationCommand(String address, BluetoothGattDescriptor descriptor) {
        super(address);
        this.descriptor = descriptor;
    }

    @Override
    boolean execute(BluetoothGatt gatt) {
        return gatt.writeDescriptor(descriptor);
    }
}
