package eu.soltavia.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import androidx.test.core.app.ApplicationProvider;

import app.data.BleConnectionManager;
import app.data.DatabaseMigrations;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.models.nosql.ProfilesDO;

import eu.soltavia.MainApplication;
import eu.soltavia.TestUsers;
import eu.soltavia.utils.IntentFilters;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * The inhaler add-on as Robolectric's Bluetooth shadows stand for it, on a phone with Bluetooth, location, network
 * and the app's permissions on: it advertises its service nearby, and its GATT answers reads from the values set here
 * (device clock 5000 min, counter 3, history of three uses 10, 100 and 200 min ago, type byte 0 = pMDI).
 */
public final class TestInhaler {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final int CLOCK = 5000;

    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic counter = characteristic(BleConnectionManager.CHAR_A001_UUID);

    private TestInhaler() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.23);
        here.setLongitude(21.01);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        forget();

        counter.setValue(bytes(3));
        characteristic(BleConnectionManager.CHAR_A002_UUID).setValue(bytes(CLOCK - 10, CLOCK - 100, CLOCK - 200, -1));
        characteristic(BleConnectionManager.CHAR_A003_UUID).setValue(bytes(CLOCK));
        characteristic(BleConnectionManager.CHAR_A004_UUID).setValue(bytes(CLOCK));
        characteristic(BleConnectionManager.CHAR_A005_UUID).setValue(new byte[] {0});

        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("FindAir ONE");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        // Advertising data: the complete list of 16-bit service UUIDs holds 0xA000.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {3, 3, 0x00, (byte) 0xA0});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, 0));
    }

    /**
     * The Bluetooth manager is a singleton of the process, made with the service of its time; each test has a process
     * (application and service) of its own, so it starts and ends without one.
     */
    public static void forget() {
        ReflectionHelpers.setStaticField(BleConnectionManager.class, "instance", null);
    }

    /** Bluetooth, location, network and permissions on, and the inhaler advertising nearby. */
    public static TestInhaler nearby() {
        return new TestInhaler();
    }

    /** The signed-in user's profile, with this drug of the catalogue (seeded as Home does) as rescue medication. */
    public static void rescueMedication(int drugId) {
        ProfilesDO profile = new ProfilesDO();
        profile.setUserId(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID());
        profile.setActualDrug((double) drugId);
        profile.setActualState(0.0);
        profile.setActualStateSecondary(0.0);
        DatabaseMigrations db = new DatabaseMigrations();
        db.seedDrugs();
        db.saveProfile(profile);
        db.close();
    }

    /** Paired to the user's rescue medication, as the pairing's configuration step stores it. */
    public TestInhaler paired(int medicationId) {
        Context app = ApplicationProvider.getApplicationContext();
        String userId = app.getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", "");
        app.getSharedPreferences(userId, Context.MODE_PRIVATE).edit()
                .putString("deviceAddressBlue", ADDRESS)
                .putInt("drug", medicationId)
                .putString("deviceTypePrimary", IntentFilters.InhalerType.PMDI.label)
                .putString("deviceVariantPrimary", IntentFilters.InhalerColor.BLUE.label)
                .apply();
        return this;
    }

    /** MainService as the app starts it, once it has initialised. */
    public static MainService runningService() {
        MainApplication app = ApplicationProvider.getApplicationContext();
        app.getService();
        TestUsers.idle();
        MainService service = app.getService();
        for (int i = 0; i < 20 && !service.initialized; i++) {
            TestUsers.idle();
        }
        return service;
    }

    /** The GATT client the app opened last, or null. */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The connection the app asked for comes up. */
    public void connects() {
        shadowOf(gatt()).notifyConnection(ADDRESS);
    }

    /** One use: the counter goes up and the inhaler notifies it. */
    public void press() {
        counter.setValue(bytes(ByteBuffer.wrap(counter.getValue()).getInt() + 1));
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), counter);
    }

    /** The inhaler goes out of range. */
    public void leaves() {
        shadowOf(gatt()).notifyDisconnection(ADDRESS);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return characteristic;
    }

    private static byte[] bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
