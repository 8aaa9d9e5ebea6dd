/*
 * Continues the two-device search once the location-settings check answers. With location on, it
 * arms finishTask as a 120000 ms timeout and starts a scan handled by TwoDeviceFinder; with
 * location off, it runs finishTask after 100 ms without scanning.
 */
package app.data;

import android.bluetooth.BluetoothDevice;

import eu.soltavia.MainApplication;

import java.util.ArrayList;

class PreferredConnectListener implements MainApplication.LocationSettingsCallback {
    final BleConnectionManager manager;
    final Runnable timeoutRunnable;
    final ArrayList<BluetoothDevice> foundDevices;
    final String preferredAddress;
    final String secondaryAddress;

    PreferredConnectListener(BleConnectionManager manager, Runnable timeoutRunnable, ArrayList<BluetoothDevice> foundDevices, String preferredAddress, String secondaryAddress) {
        this.manager = manager;
        this.timeoutRunnable = timeoutRunnable;
        this.foundDevices = foundDevices;
        this.preferredAddress = preferredAddress;
        this.secondaryAddress = secondaryAddress;
    }

    @Override
    public void onLocationSettings(boolean enabled) {
        if(enabled) {
            manager.handler.postDelayed(timeoutRunnable, 120000);
            // The one-element array lets TwoDeviceFinder mark the pair as handled for this scan.
            boolean[] foundFlag = {false};
            DeviceStatusReporter.getInstance(manager.context).onSearchStarted();
            manager.restartScan(null, true, false, new TwoDeviceFinder(this, foundFlag));
        }
        else {
            manager.handler.postDelayed(timeoutRunnable, 100);
        }
    }
}
