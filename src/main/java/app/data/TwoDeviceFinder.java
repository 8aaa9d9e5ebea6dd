/*
 * Collects scan results for the preferred-device search; once both the preferred and the secondary
 * address have been seen, it stops the scan, cancels the pending timeout and connects both
 * devices.
 */
package app.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

class TwoDeviceFinder implements BleConnectionManager.DeviceFoundListener {
    final PreferredConnectListener listener;
    final boolean[] foundFlags;
    TwoDeviceFinder(final PreferredConnectListener listener, final boolean[] foundFlags) {
        this.listener = listener;
        this.foundFlags = foundFlags;
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi) {
        // Devices are kept across results, so the pair can arrive in separate callbacks;
        // finishTask reads this same list if the timeout fires.
        if(!this.listener.foundDevices.contains(bluetoothDevice)) this.listener.foundDevices.add(bluetoothDevice);
        BluetoothDevice preferredDevice = null;
        BluetoothDevice secondaryDevice = null;
        for(BluetoothDevice device : this.listener.foundDevices) {
            // Both addresses are used as the receivers of matches(), so each must be non-null.
            if((preferredDevice == null) && (this.listener.preferredAddress.matches(device.getAddress()))) {
                preferredDevice = device;
            }
            if((secondaryDevice == null) && (this.listener.secondaryAddress.matches(device.getAddress()))) {
                secondaryDevice = device;
            }
        }
        if((preferredDevice != null) && (secondaryDevice != null)) {
            // The flag makes the stop-and-connect step run only once, even if further results for
            // either device are delivered.
            if(!this.foundFlags[0]) {
                this.listener.manager.scanning = false;
                this.listener.manager.restartScan(null, false, false, null);
                this.foundFlags[0] = true;
                this.listener.manager.handler.removeCallbacks(this.listener.timeoutRunnable);
                Log.d("acmeone", "Found Two devices");
                Log.d("acmeone", "Connecting - state connecting to " + preferredDevice.getAddress());
                this.listener.manager.connectToDevice(preferredDevice, false);
                Log.d("acmeone", "Connecting - state connecting to " + secondaryDevice.getAddress());
                this.listener.manager.connectToDevice(secondaryDevice, false);
            }
        }
    }
}
