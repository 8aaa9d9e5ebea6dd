/*
 * Checks a configurable set of device prerequisites (runtime permissions, Bluetooth and location
 * switches, battery-optimization exemption) and offers actions to turn Bluetooth or location on.
 * Callers register Requirement values with addRequirement, and hasAllRequirements then tests only
 * those, using the public probe methods. BACKGROUND_OPTIMIZATION has no system probe; it counts as
 * met only after markBackgroundOptimizationDone. System services are fetched once in the
 * constructor. Probes for permissions that newer Android versions introduced return true on older
 * versions.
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
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;

public class PermissionsViewModel2 extends AndroidViewModel {
    /**
     * Each value maps to exactly one check in hasAllRequirements.
     */
    public enum Requirement {
        BLUETOOTH_PERMISSION,
        BLUETOOTH,
        LOCATION_PERMISSION,
        BACKGROUND_LOCATION_PERMISSION,
        LOCATION,
        IGNORING_OPTIMIZATIONS,
        BACKGROUND_OPTIMIZATION
    }

    private final BluetoothAdapter bluetoothAdapter;
    private final LocationManager locationManager;
    private final PowerManager powerManager;
    /**
     * Only grows; duplicates are harmless because checks use contains.
     */
    private final List<Requirement> requirements = new ArrayList<>();
    /**
     * In-memory only, so it is false again on every new instance.
     */
    private boolean backgroundOptimizationDone = false;

    public PermissionsViewModel2(Application application) {
        super(application);

        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on hardware without Bluetooth; the Bluetooth methods below check for null.
        bluetoothAdapter = manager.getAdapter();

        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
    }

    public void addRequirement(Requirement requirement) {
        requirements.add(requirement);
    }

    /**
     * Returns false at the first registered requirement that is unmet; with nothing registered it
     * returns true.
     */
    public boolean hasAllRequirements() {
        if (requirements.contains(Requirement.LOCATION) && !isLocationEnabled()) return false;
        if (requirements.contains(Requirement.BLUETOOTH) && !isBluetoothEnabled()) return false;
        if (requirements.contains(Requirement.BLUETOOTH_PERMISSION) && !hasBluetoothPermission()) return false;
        if (requirements.contains(Requirement.LOCATION_PERMISSION) && !hasLocationPermission()) return false;
        if (requirements.contains(Requirement.BACKGROUND_LOCATION_PERMISSION) && !hasBackgroundLocationPermission()) return false;
        if (requirements.contains(Requirement.IGNORING_OPTIMIZATIONS) && !isBatteryOptimizationDisabled()) return false;
        if (requirements.contains(Requirement.BACKGROUND_OPTIMIZATION) && !backgroundOptimizationDone) return false;

        return true;
    }

    /**
     * Before Android Q, background location was not a separate permission, so the check passes.
     */
    public boolean hasBackgroundLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
               ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android S both CONNECT and SCAN must be granted; && binds tighter than ||, so older
     * versions pass outright.
     */
    public boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
               ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only fine location counts; coarse location alone yields false.
     */
    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing without an adapter or permission. From TIRAMISU it shows the system enable
     * request, which needs NEW_TASK because it starts from the application context; earlier
     * versions switch Bluetooth on directly.
     */
    @SuppressLint("MissingPermission")
    public void enableBluetooth() {
        if (bluetoothAdapter == null || !hasBluetoothPermission()) {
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
     * The outcome is not observed; callers must check again with isLocationEnabled.
     */
    public void openLocationSettings() {
        Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        enableGpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(enableGpsIntent);
    }

    public boolean isBluetoothEnabled() {
        // Requiring STATE_ON means that turning-on and turning-off states count as disabled.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public boolean isBatteryOptimizationDisabled() {
        // Battery optimization did not exist before Android M, so true is returned there.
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

    /**
     * One-way switch; nothing resets it.
     */
    public void markBackgroundOptimizationDone() {
        backgroundOptimizationDone = true;
    }
}
