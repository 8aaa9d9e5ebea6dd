/*
 * Callback for characteristic reads and change notifications, each tagged with the address of the
 * device that produced it.
 */
package eu.soltavia.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattCharacteristicCallback {
    void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic);

    void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);
}
