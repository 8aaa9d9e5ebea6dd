/*
 * Probes every device condition the app needs: location and Bluetooth switches, network
 * connectivity, runtime permissions and battery-optimization exemption. allSettingsReady joins all
 * of them into one answer. Unlike a configurable checker, this set is fixed and includes internet
 * and notification checks. The enable and open methods only start system actions, and callers must
 * probe again afterwards. System services are fetched once in the constructor.
 */
package eu.soltavia.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

public class SettingsCheckViewModel extends AndroidViewModel {

    /**
     * Null on hardware without Bluetooth; the Bluetooth methods below check for null.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final LocationManager locationManager;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final PowerManager powerManager;

    public SettingsCheckViewModel(Application application) {
        super(application);

        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Short-circuits at the first false. For example, with location off, no Bluetooth, network or
     * permission probe runs.
     */
    public boolean allSettingsReady() {
        return isLocationEnabled() &&
                isBluetoothEnabled() &&
                isNetworkConnected() &&
                isBluetoothPermissionGranted() &&
                isFineLocationGranted() &&
                isBackgroundLocationGranted() &&
                isNotificationGranted() &&
                isBatteryOptimizationDisabled();
    }

    /**
     * Before Android Q, background location was not a separate permission, so the check passes.
     */
    public boolean isBackgroundLocationGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android S both CONNECT and SCAN must be granted; && binds tighter than ||, so older
     * versions pass outright.
     */
    public boolean isBluetoothPermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_SCAN)
                                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only fine location counts; coarse location alone yields false.
     */
    public boolean isFineLocationGranted() {
        return ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The notification permission exists from TIRAMISU on; earlier versions pass.
     */
    public boolean isNotificationGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing without an adapter or permission. From TIRAMISU it shows the system enable
     * request, which needs NEW_TASK because it starts from the application context; earlier
     * versions switch Bluetooth on directly.
     */
    @SuppressLint("MissingPermission")
    public void enableBluetooth() {
        if (bluetoothAdapter == null || !isBluetoothPermissionGranted()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(enableBtIntent);
        } else {
            bluetoothAdapter.enable();
        }
    }

    /**
     * From Android Q it opens the internet connectivity panel; earlier versions only switch Wi-Fi
     * on, which does not by itself connect. Callers should check isNetworkConnected again.
     */
    public void openInternetSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent enableInternetIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            enableInternetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(enableInternetIntent);
        } else {
            wifiManager.setWifiEnabled(true);
        }
    }

    public void openLocationSettings() {
        Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        enableGpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(enableGpsIntent);
    }

    /**
     * Returns the same manager that isNetworkConnected queries.
     */
    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * Requiring STATE_ON means that turning-on and turning-off states count as disabled.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * From Android M, the active network must exist and declare the INTERNET capability; the
     * VALIDATED capability is not checked.
     */
    public boolean isNetworkConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                // no network is present
                return false;
            }

            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                // no network is present
                return false;
            }

            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            // The older API counts only a connected active network.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Battery optimization did not exist before Android M, so true is returned there.
     */
    public boolean isBatteryOptimizationDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                powerManager.isIgnoringBatteryOptimizations(getApplication().getPackageName()) : true;
    }

    /**
     * Before Android P, the secure LOCATION_MODE setting is read and treated as off when absent.
     */
    public boolean isLocationEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                locationManager.isLocationEnabled() :
                Settings.Secure.getInt(getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE,
                        Settings.Secure.LOCATION_MODE_OFF) !=
                        Settings.Secure.LOCATION_MODE_OFF;
    }
}
