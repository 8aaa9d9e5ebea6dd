/*
 * Tracks the adapter's on/off state and turns scan results and known addresses into GATT clients.
 * Entry points such as connect, connectTwoDevices, startRegularScan and connectDirect find or look
 * up a device and end in connectToDevice. Unless the system already reports a connection,
 * connectToDevice posts connectLe or connectLegacy to the main looper, which opens a client in
 * gattAlt for slot 0 (the primary address) or in gatt for slot 1. Each client gets a fresh
 * callback that records it in the service's gattConnections map and fills primaryCharacteristics
 * or secondaryCharacteristics after service discovery. The callback also passes data, RSSI and
 * connection events to the registered listeners and sends them as app-local broadcasts.
 * restartScan stops every tracked scan before it starts a new one, and disconnects close their
 * clients later on the main looper.
 */
package app.data;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import eu.soltavia.MainApplication;
import eu.soltavia.entities.UuidKey;
import eu.soltavia.services.DeviceSearchService;
import eu.soltavia.utils.GattCharacteristicCallback;
import eu.soltavia.utils.IndexChangeListener;
import eu.soltavia.utils.ConnectionState;
import eu.soltavia.utils.ItemSelectedListener;
import eu.soltavia.utils.OnCompleteListener;

import exceptions.BluetoothException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import commands.GattCommandQueue;
import commands.WriteCommand;
import commands.ReadCommand;
import commands.EnableNotificationCommand;
import commands.ConnectCommand;

/**
 * Owns scanning and GATT connections for at most two devices, matched against the service's
 * primaryAddress and redAddress. GATT operations go through the service's gattCommandQueue,
 * and each callback that ends an operation calls onCommandFinished so the next one can start.
 */
public class BleConnectionManager {



    BluetoothGattCallback gattCallback;

    /**
     * Called by stateReceiver with the new bluetoothState after every ACTION_STATE_CHANGED
     * broadcast; while it is null, state changes are only stored.
     */
    public BluetoothStateListener stateListener;

    /**
     * These are the five characteristic UUIDs that onServicesDiscovered keeps in the slot maps,
     * and it turns on local notifications for each of them; every other characteristic is skipped.
     * readCharacteristic also has a fallback for CHAR_A005_UUID.
     */
    public static final UUID CHAR_A004_UUID = UUID.fromString("0000a004-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_A001_UUID = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_A002_UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_A003_UUID = UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_A005_UUID = UUID.fromString("0000a005-0000-1000-8000-00805f9b34fb");

    /**
     * Slot 0 map for the device whose address equals primaryAddress, cleared and refilled on each
     * successful discovery for that slot. Lookups build a new UuidKey from a UUID, so they rely on
     * UuidKey comparing by its wrapped uuid.
     */
    public HashMap<UuidKey, BluetoothGattCharacteristic> primaryCharacteristics = new HashMap<>();
    /**
     * Slot 1 map, used for any address other than primaryAddress, including every address while
     * primaryAddress is null.
     */
    public HashMap<UuidKey, BluetoothGattCharacteristic> secondaryCharacteristics = new HashMap<>();
    /**
     * Set by startRegularScan when a regular scan starts outside legacy mode and cleared when a
     * match is found, a search finishes or scan permissions are missing. While it is true,
     * startRegularScan only reports SEARCHING and starts no second scan.
     */
    public boolean scanning = false;

    /**
     * Client for slot 1, opened by connectLe or connectLegacy; the old client in this slot is
     * closed before it is replaced.
     */
    public BluetoothGatt gatt;
    /**
     * Client for slot 0, the primary address. Together with gatt, it is the fallback that
     * disconnectDevice and disconnectAddress check when gattConnections has no entry for an
     * address.
     */
    public BluetoothGatt gattAlt;

    Context context;
    private BluetoothAdapter bluetoothAdapter;
    public final BluetoothManager bluetoothManager;

    /**
     * Run by readCharacteristic when CHAR_A005_UUID is requested but that device's slot map does
     * not hold it.
     */
    private OnCompleteListener keepAliveSender;

    /**
     * Receives notifications and successful reads, each with the sender's address so that two
     * devices can be told apart. The callbacks call it without a null check, so it must be set
     * before any connection starts.
     */
    private GattCharacteristicCallback dataListener;
    /**
     * Called with (address, newState, status) on a disconnect, with STATE_CONNECTED after a
     * successful service discovery, and by connect when the adapter is off. It is called without a
     * null check.
     */
    private ItemSelectedListener disconnectListener;
    /**
     * The RSSI listeners are chosen by matching the reporting device's address against
     * primaryAddress for this one and against redAddress for rssiListenerSecondary.
     */
    private IndexChangeListener rssiListenerPrimary;
    private IndexChangeListener rssiListenerSecondary;

    /**
     * Created lazily by scanForPreferredDevices on the calling thread's looper, which is the main
     * looper when it is reached through connect. PreferredConnectListener and TwoDeviceFinder post
     * and cancel the search timeout on it.
     */
    Handler handler;

    private boolean pendingConnect = false;

    Queue<Runnable> taskQueue = new LinkedList<>();

    /**
     * Main-looper handler that runs connects, closes, delayed disconnects and job scheduling one
     * after another on a single thread.
     */
    Handler mainHandler;

    /**
     * Read from the "legacy_mode" preference in the constructor and again at each connect call.
     * When it is true, connect skips the per-device scan and startRegularScan connects by address
     * without scanning.
     */
    public boolean legacyMode = false;

    /**
     * Caches devices by address so that repeated connect calls reuse the same BluetoothDevice
     * instead of calling getRemoteDevice again.
     */
    private HashMap<String, BluetoothDevice> knownDevices = new HashMap<>();

    /**
     * restartScan stops and empties both callback lists, so a scan can be stopped by restartScan
     * only if its callback is held in one of them.
     */
    ArrayList<BluetoothAdapter.LeScanCallback> leScanCallbacks = new ArrayList<>();
    ArrayList<ScanCallback> scanCallbacks = new ArrayList<>();
    ArrayList<BluetoothGattCharacteristic> pendingCharacteristics = new ArrayList<>();

    private Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
    public ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();

    /**
     * Called once for each scan result, so it can fire many times for the same device while a scan
     * runs.
     */
    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device, int rssi);
    }

    public interface BluetoothStateListener {
        void onBluetoothStateChanged(int state);
    }

    /**
     * Defers connectLe to the main looper; connectToDevice chooses this path on API 23 and above,
     * where connectGatt accepts a transport.
     */
    private void postLeConnect(final BluetoothDevice device, final int index, final boolean auto) {
        mainHandler.post(() -> {
            connectLe(auto, device, index);
        });
    }

    /**
     * Defers connectLegacy, which uses the connectGatt overload without a transport, to the main
     * looper for releases before API 23.
     */
    private void postConnect(final BluetoothDevice device, final int index, final boolean auto) {
        mainHandler.post(() -> {
            connectLegacy(auto, device, index);
        });
    }

    private static BleConnectionManager instance = null;

    /**
     * The first call builds the instance from the application context and registers stateReceiver
     * once for the whole process; later calls ignore their context. If the constructor throws,
     * instance stays null and the next call tries again.
     */
    public static BleConnectionManager getInstance(Context context) throws BluetoothException {
        if (instance == null) {
            instance = new BleConnectionManager(context.getApplicationContext());
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.getApplicationContext().registerReceiver(instance.stateReceiver, filter);
        }
        return instance;
    }

    /**
     * Static check against the default adapter; returns false when the device has no adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    // 0 = off, 1 = on, otherwise the BluetoothAdapter transition state
    public int bluetoothState;

    /**
     * Throws BluetoothException when the BLE feature is missing or no adapter exists, checked in
     * that order. Otherwise bluetoothState starts at 1 or 0 according to whether the adapter is
     * enabled at construction.
     */
    public BleConnectionManager(Context context) throws BluetoothException {

        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothException("Device doesnt support BLE");
        }
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        legacyMode = context.getSharedPreferences("findairPrefs", 0).getBoolean("legacy_mode", false);

        if (bluetoothAdapter == null) {
            throw new BluetoothException("Bluetooth hardware not found :(");
        }
        if( bluetoothAdapter.isEnabled()) {
            bluetoothState = 1;
        }
        else {
            bluetoothState = 0;
        }
    }

    /**
     * Keeps bluetoothState in step with the adapter. Transitional states are stored as the
     * platform constants, so only 0 and 1 mean settled off and on.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives ERROR, which matches no case: bluetoothState keeps its old
                // value, but connectInProgress is still reset and the listener is still notified.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothState = 0;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothState = BluetoothAdapter.STATE_TURNING_OFF;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothState = 1;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothState = BluetoothAdapter.STATE_TURNING_ON;
                        break;
                }
                // Any adapter change drops the connect guard, so that after a restart the
                // direct-connect scan in connect can claim a device again.
                connectInProgress = false;
                if(stateListener != null) {
                    stateListener.onBluetoothStateChanged(bluetoothState);
                }
            }
        }
    };

    /**
     * Guard used by the direct-connect scan in connect so that only the first matching result of a
     * scan opens a connection. It is cleared by adapter state changes and by disconnects, not by a
     * successful connection.
     */
    public boolean connectInProgress = false;

    /**
     * A new callback object is made for every client, but all of them share this manager's maps
     * and listeners and the service's command queue.
     */
    private BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                dataListener.onCharacteristicChanged(gatt.getDevice().getAddress(), characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // A failed read still finishes the command, so the queue moves on; dataListener
                // sees only successful reads.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    dataListener.onCharacteristicRead(gatt.getDevice().getAddress(), characteristic);
                }
                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.onCommandFinished();
                Log.d("acmeone","Characteristic read: " + characteristic.getUuid());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The write status is not checked or forwarded; the queue advances either way.
                super.onCharacteristicWrite(gatt, characteristic, status);
                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.onCommandFinished();
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                MainApplication mainApplication = (MainApplication) context.getApplicationContext();
                BluetoothDevice device = gatt.getDevice();
                String deviceAddress = device.getAddress();

                // Commands queued for this address are dropped on every state change. If clearing
                // fails with ConcurrentModificationException, the whole queue is replaced, which
                // also drops commands queued for the other device.
                try {
                    mainApplication.getService().gattCommandQueue.clearCommands(gatt.getDevice().getAddress());
                } catch (ConcurrentModificationException e) {
                    mainApplication.getService().gattCommandQueue = new GattCommandQueue(context);
                }

                if(mainApplication.getService().primaryAddress != null) {
                    mainApplication.getService().primaryAddress.matches(deviceAddress);
                }
                if(mainApplication.getService().redAddress != null) {
                    mainApplication.getService().redAddress.matches(deviceAddress);
                }

                // In the broadcast, "status" carries the new connection state and "code" carries
                // the GATT status.
                HashMap<String, Integer> extras = new HashMap<>();
                extras.put("status", newState);
                extras.put("code", status);
                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_CONNECTION_STATE_CHANGED", extras);

                Log.d("acmeone","connection state changed " + deviceAddress + " status: "+status);

                Log.d("acme", "onConnectionStateChange:" +  newState + " status:" + status);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("acmeone","connected: " + deviceAddress + " bondState: " + device.getBondState());

                    // gattConnections holds one BluetoothGatt per address. A different object
                    // already stored for the same address is closed before being replaced, so only
                    // one client per address stays open.
                    if(!mainApplication.getService().gattConnections.containsKey(deviceAddress)) {
                        mainApplication.getService().gattConnections.put(deviceAddress, gatt);
                    }
                    else {
                        if (!mainApplication.getService().gattConnections.get(deviceAddress).equals(gatt)) {
                            mainApplication.getService().gattConnections.get(deviceAddress).close();
                        }
                        mainApplication.getService().gattConnections.put(deviceAddress, gatt);
                    }

                    // Link setup is queued as a ConnectCommand, after the clearCommands call above
                    // has emptied this address's queue, so it runs as the first queued command for
                    // the address.
                    mainApplication.getService().gattCommandQueue.enqueue(new ConnectCommand(device.getAddress()));

                    BackgroundSync.getInstance(mainApplication).onDeviceConnected();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("acmeone","disconnected: " + deviceAddress );

                    // The client closed here is the one stored for the address, which may be a
                    // different object from the callback's gatt. Only CONNECTED and DISCONNECTED
                    // have branches; other states only produce the broadcast above.
                    if(mainApplication.getService().gattConnections.containsKey(deviceAddress)) {
                        BluetoothGatt connectedDevice = mainApplication.getService().gattConnections.get(deviceAddress);
                        if(connectedDevice != null) {
                            connectedDevice.close();
                        }
                        Log.d("acmeone","remove 2");
                        mainApplication.getService().gattConnections.remove(deviceAddress);
                    }

                    disconnectListener.onSelected(gatt.getDevice().getAddress(), newState, status);
                    // Clearing the guard lets the next matching scan result in connect start a new
                    // attempt.
                    connectInProgress = false;

                }

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.onCommandFinished();
                Log.d("acmeone","Descritptor read: " + descriptor.getUuid());
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // The descriptor write is reported through a broadcast with its status, and the
                // queue advances whether or not the write succeeded.
                HashMap<String, Integer> extras = new HashMap<>();
                extras.put("code", status);
                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_DESCRIPTORS_WRITED", extras);
                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.onCommandFinished();
                Log.d("acmeone","Descritptor write: " + descriptor.getUuid());
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // Failed RSSI reads are dropped. If primaryAddress and redAddress match the same
                // device, both listeners receive the value.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MainApplication mainApplication = (MainApplication) context.getApplicationContext();
                    if(mainApplication.getService().primaryAddress != null) {
                        if (gatt.getDevice().getAddress().matches(mainApplication.getService().primaryAddress)) {
                            if (rssiListenerPrimary != null) {
                                rssiListenerPrimary.onIndexChanged(rssi);
                            }
                        }
                    }
                    if(mainApplication.getService().redAddress != null) {
                        if (gatt.getDevice().getAddress().matches(mainApplication.getService().redAddress)) {
                            if (rssiListenerSecondary != null) {
                                rssiListenerSecondary.onIndexChanged(rssi);
                            }
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                MainApplication mainApplication = (MainApplication) context.getApplicationContext();
                Log.d("acmeone","Status: " + status);
                if( status == BluetoothGatt.GATT_SUCCESS) {
                    String address = gatt.getDevice().getAddress();

                    HashMap<String, Integer> extras = new HashMap<>();
                    extras.put("code", status);
                    sendBroadcast("eu.soltavia.bluetooth.le.ACTION_SERVICES_DISCOVERED", extras);

                    // The slot is chosen with equals here: an address equal to primaryAddress
                    // gives 0, and anything else, including any address while primaryAddress is
                    // null, gives 1.
                    int gattIndex =  (
                            (mainApplication.getService().primaryAddress != null) && (mainApplication.getService().primaryAddress.equals(address))
                    ) ? 0 : 1;

                    List<BluetoothGattService> services = gatt.getServices();
                    // Clearing first means characteristics left over from an earlier connection in
                    // this slot cannot remain next to the new ones.
                    if(gattIndex == 0) {
                        primaryCharacteristics.clear();
                    }
                    else {
                        secondaryCharacteristics.clear();
                    }

                    for (BluetoothGattService gattService : services) {
                        List<BluetoothGattCharacteristic> characteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if (CHAR_A004_UUID.equals(characteristic.getUuid()) ||
                                    CHAR_A001_UUID.equals(characteristic.getUuid()) ||
                                    CHAR_A002_UUID.equals(characteristic.getUuid()) ||
                                    CHAR_A005_UUID.equals(characteristic.getUuid()) ||
                                    CHAR_A003_UUID.equals(characteristic.getUuid())
                            ) {
                                if (gattIndex == 0) {
                                    primaryCharacteristics.put(new UuidKey(characteristic.getUuid()), characteristic);
                                }
                                else {
                                    secondaryCharacteristics.put(new UuidKey(characteristic.getUuid()), characteristic);
                                }
                                // setCharacteristicNotification only turns on local delivery to
                                // onCharacteristicChanged; the remote side is enabled separately
                                // through the descriptor writes queued by enableNotifications.
                                gatt.setCharacteristicNotification(characteristic, true);
                            }
                        }
                    }
                }
                else {
                    // A failed discovery disconnects at once and closes the client 3000 ms later
                    // through disconnectAddress.
                    disconnectAddress(gatt.getDevice().getAddress());
                }

                // The queue is advanced on both paths, because discovery counts as a queued
                // operation that has to end.
                mainApplication.getService().gattCommandQueue.onCommandFinished();

                Log.d("Acme","CONNECTED");

                // This report is sent only after a successful discovery.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    disconnectListener.onSelected(gatt.getDevice().getAddress(), BluetoothProfile.STATE_CONNECTED, BluetoothGatt.GATT_SUCCESS);
                }
            }
        };
    }

    public BluetoothAdapter getAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Returns 0 only when primaryAddress is set and the address matches it, and 1 otherwise. For
     * example, primaryAddress null with any address gives 1, and an identical address string gives
     * 0.
     */
    public int getConnectionIndex(String address) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        return ((mainApplication.getService().primaryAddress != null) && (address.matches(mainApplication.getService().primaryAddress))) ? 0 : 1;
    }

    /**
     * Queues a read for the first key in the device's slot map whose uuid equals the requested one
     * and returns right away. The read completes later in onCharacteristicRead. The slot is chosen
     * by equals against primaryAddress.
     */
    public void readCharacteristic(String address, final UUID uuid) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();

        int gattIndex =  (
                (mainApplication.getService().primaryAddress != null) && (mainApplication.getService().primaryAddress.equals(address))
        ) ? 0 : 1;
        HashMap<UuidKey, BluetoothGattCharacteristic> map;
        if(gattIndex == 0) {
            map = primaryCharacteristics;
        }
        else {
            map = secondaryCharacteristics;
        }

        for (UuidKey k: map.keySet()) {
            if(uuid.equals(k.uuid)){
                BluetoothGattCharacteristic characteristic;
                if(gattIndex == 0) {
                    characteristic = primaryCharacteristics.get(new UuidKey(k.uuid));
                }
                else {
                    characteristic = secondaryCharacteristics.get(new UuidKey(k.uuid));
                }
                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.enqueue(new ReadCommand(address, characteristic));
                return;
            }
        }
        // Reached only when the slot map has no such characteristic, for example before discovery
        // has filled it. In that case only CHAR_A005_UUID gets a fallback, the keep-alive
        // callback, and any other UUID is ignored without a result.
        if(CHAR_A005_UUID.equals(uuid)) {
            keepAliveSender.onComplete();
        }
    }

    /**
     * Single place that stops and starts scans: every tracked scan is stopped, and a new filtered
     * scan starts only if start is true and a listener is given. With start false it only stops,
     * which is how the other methods end a scan.
     */
    public void restartScan(BluetoothDevice device, boolean start, boolean doublePrecision, DeviceFoundListener deviceFoundListener) {

        // On API 31 and above, a missing BLUETOOTH_CONNECT or BLUETOOTH_SCAN permission returns
        // before anything is stopped or started, and resets scanning.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                scanning = false;
                return;
            }
        }

        for(BluetoothAdapter.LeScanCallback callback : leScanCallbacks) {
            bluetoothAdapter.stopLeScan(callback);
        }
        // Both lists are emptied after stopping, so only the callback added below stays tracked.
        leScanCallbacks.clear();
        for(ScanCallback callback : scanCallbacks) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(callback);
            }
        }
        scanCallbacks.clear();

        if(start && (deviceFoundListener != null)) {
            DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
            ScanSettings scanSettings;
            // true picks SCAN_MODE_BALANCED and false picks SCAN_MODE_LOW_LATENCY, the faster mode
            // that uses more power; the regular and unknown-type scans pass true, and the direct
            // and two-device scans pass false.
            if(doublePrecision) {
                scanSettings = new ScanSettings.Builder()
                        .setScanMode (ScanSettings.SCAN_MODE_BALANCED)
                        .build();
            }
            else {
                scanSettings = new ScanSettings.Builder()
                        .setScanMode (ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            }
            // onScanFailed only calls super, so a failed scan start is not reported, and the
            // callback stays listed until the next restartScan clears it.
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Every filtered result is forwarded, including repeats; matching against the
                    // wanted addresses is left to the listener.
                    deviceFoundListener.onDeviceFound(result.getDevice(), result.getRssi());
                    reporter.onDeviceScanned();
                    Log.d("#test", "scan result");
                    Log.d("#test", result.getDevice().getAddress());
                }
            };

            // The callback is listed before the scanner lookup, so it is tracked even when
            // getBluetoothLeScanner returns null and no scan starts.
            scanCallbacks.add(callback);

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bluetoothLeScanner != null) {
                ScanFilter.Builder serviceBuilder = new ScanFilter.Builder();
                // A mask with every bit set requires the advertised service UUID to match in full,
                // so only devices that advertise this service are reported.
                serviceBuilder.setServiceUuid(ParcelUuid.fromString("0000a000-0000-1000-8000-00805f9b34fb"), ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF"));
                ArrayList<ScanFilter> filters = new ArrayList<>();
                ScanFilter scanFilter = serviceBuilder.build();
                filters.add(scanFilter);
                bluetoothLeScanner.startScan(
                        filters,
                        scanSettings,
                        callback
                );
            }

        }
    }

    public void setDataListener(GattCharacteristicCallback dataListener) {
        this.dataListener = dataListener;
    }

    public void setRssiListenerPrimary(IndexChangeListener rssiListenerPrimary) {
        this.rssiListenerPrimary = rssiListenerPrimary;
    }

    public void setRssiListenerSecondary(IndexChangeListener rssiListenerSecondary) {
        this.rssiListenerSecondary = rssiListenerSecondary;
    }

    public void setKeepAliveSender(OnCompleteListener keepAliveSender) {
        this.keepAliveSender = keepAliveSender;
    }

    /**
     * Queues the write; it runs when the queue reaches it and is finished by
     * onCharacteristicWrite.
     */
    public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {

        ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.enqueue(new WriteCommand(address, characteristic));
    }

    /**
     * Sets ENABLE_NOTIFICATION_VALUE on every descriptor of the characteristic and queues one
     * EnableNotificationCommand per descriptor; each one ends in onDescriptorWrite. Slot 0 reads
     * primaryCharacteristics and any other index reads secondaryCharacteristics, and the
     * characteristic must already be in that map.
     */
    public void enableNotifications(String address, int gattIndex, UUID characteristicId) {
        for( BluetoothGattDescriptor descriptor :
                (
                        (gattIndex == 0) ?
                        primaryCharacteristics.get(new UuidKey(characteristicId)).getDescriptors() :
                        secondaryCharacteristics.get(new UuidKey(characteristicId)).getDescriptors()
                )
        ) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.enqueue(new EnableNotificationCommand(address, descriptor));
        }
    }

    public void closeAllConnections() {
        Log.d("acme","close: ");
        // Scans are stopped right away on the calling thread; closing the clients is posted to the
        // main looper.
        restartScan(null, false, false, null);
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    // Both sleeps run inside the posted task, so other work on the main looper
                    // waits behind them, 100 ms before the closes and 1000 ms after.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // Each stored client has its queued commands dropped and is then closed.
                    // close() ends its callbacks, so no disconnect callback will remove these
                    // entries, and the map is cleared below instead.
                    for (BluetoothGatt connectedDevice : ((MainApplication) context.getApplicationContext()).getService().gattConnections.values()) {
                        if (connectedDevice != null) {
                            try {
                                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.clearCommands(connectedDevice.getDevice().getAddress());
                            } catch (ConcurrentModificationException e) {
                                ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue = new GattCommandQueue(context);
                            }
                            connectedDevice.close();
                        }
                    }
                    // Slot fields are closed and nulled too, because a client can sit in gatt or
                    // gattAlt without ever reaching gattConnections.
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    if (gattAlt != null) {
                        gattAlt.close();
                        gattAlt = null;
                    }
                    Log.d("acmeone","remove 4");
                    ((MainApplication) context.getApplicationContext()).getService().gattConnections.clear();
                }
                catch (NullPointerException ignored) {

                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Closes without disconnect() after a 100 ms wait on the main looper. The gattConnections entry
     * takes precedence; otherwise gattAlt is checked before gatt. Any NullPointerException is
     * swallowed.
     */
    public void disconnectDevice(String address) {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // With a stored client, its queued commands are dropped and its entry is removed
                // by hand before close(), because close() ends its callbacks and
                // onConnectionStateChange would not remove it.
                BluetoothGatt connectedDevice = ((MainApplication) context.getApplicationContext()).getService().gattConnections.get(address);
                if(connectedDevice != null) {
                    try {
                        Log.d("acmeone", "remove 3");
                        try {
                            ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue.clearCommands(connectedDevice.getDevice().getAddress());
                        } catch (ConcurrentModificationException e) {
                            ((MainApplication) context.getApplicationContext()).getService().gattCommandQueue = new GattCommandQueue(context);
                        }
                        ((MainApplication) context.getApplicationContext()).getService().gattConnections.remove(address);
                        connectedDevice.close();
                    } catch (NullPointerException ignored) {
                    }
                }
                else {
                    // Without a stored client, only one slot field is closed: gattAlt is checked
                    // first, and gatt is not checked when gattAlt matches.
                    if(
                            (gattAlt != null) &&
                            (gattAlt.getDevice().getAddress().matches(address))
                    ) {
                        gattAlt.close();
                        gattAlt = null;
                    }
                    else if(
                            (gatt != null) &&
                            (gatt.getDevice().getAddress().matches(address))
                    ) {
                        gatt.close();
                        gatt = null;
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts one of three connect flows on the main looper. probe searches for both preferred
     * devices, autoConnect or legacy mode connects by address, and otherwise the manager scans for
     * this device first. device must be non-null, because its address is read in every branch.
     */
    public void connect(final BluetoothDevice device, final boolean autoConnect, final boolean probe, final boolean... connectPrimary) {
        if(probe) {
            Log.d("acmeone","Trying to connect to 2 devices");
        }
        else if(autoConnect) {
            Log.d("acmeone","Trying to auto connect to: " + device.getAddress());
        }
        else {
            Log.d("acmeone","Trying to connect to: " + device.getAddress());
        }

        // The preference is read again here, so a change made while the app runs applies from the
        // next connect.
        legacyMode = context.getSharedPreferences("findairPrefs", 0).getBoolean("legacy_mode", false);

        gattCallback = createGattCallback();

        boolean main = (connectPrimary.length >= 1) ? connectPrimary[0] : true;

        // Only the settled off state (0) stops the attempt; the listener is told DISCONNECTED with
        // GATT_SUCCESS and nothing is posted. Transitional states go ahead.
        if(bluetoothState == 0) {
            disconnectListener.onSelected(device.getAddress(), BluetoothProfile.STATE_DISCONNECTED, BluetoothGatt.GATT_SUCCESS);
        }
        else {
            sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING", null);
            if(probe) {
                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE", null);
                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED", null);
            }

            Runnable connectTask = new Runnable() {
                @Override
                public void run() {
                    // probe hands the whole flow to scanForPreferredDevices, which works from
                    // primaryAddress and redAddress; the device argument is not used on this path.
                    if (probe) {
                        scanForPreferredDevices(autoConnect);
                    } else {
                        if (autoConnect || legacyMode) {
                            Log.d("acmeone", "Setting scheduler");
                            scheduleJobDelayed(1);

                            // Only STATE_CONNECTED and STATE_DISCONNECTED are acted on; when the
                            // system reports connecting or disconnecting, this path does nothing
                            // more after stopping scans.
                            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                            restartScan(null, false, false, null);

                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                Log.d("acmeone", "Connecting - state connected to " + device.getAddress());
                                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
                            } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                Log.d("acmeone", "Connecting - state connecting to " + device.getAddress() + " legacy: " + legacyMode + " auto: " + autoConnect);
                                connectToDevice(device, autoConnect);
                            }
                        } else {

                            Log.d("acmeone", "Setting scheduler");
                            scheduleJobDelayed(1);
                            Log.d("#test", "connect");
                            scanning = false;
                            DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
                            reporter.setStatus(ConnectionState.SEARCHING.ordinal(), device.getAddress());
                            // Scans with SCAN_MODE_LOW_LATENCY until a result carries this
                            // device's address.
                            restartScan(device, true, false, new DeviceFoundListener() {
                                @Override
                                public void onDeviceFound(BluetoothDevice foundDevice, int rssi) {
                                    if (foundDevice.getAddress().equals(device.getAddress())) {
                                        // Found the device
                                        if (connectInProgress == false) {
                                            connectInProgress = true;
                                            Log.d("#test", "found device");
                                            restartScan(foundDevice, false, false, null);
                                            MainApplication mainApplication = (MainApplication) context.getApplicationContext();
                                            int connectionState = bluetoothManager.getConnectionState(foundDevice, BluetoothProfile.GATT);
                                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                                sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
                                            } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                                Log.d("acmeone", "Connecting - state connected to " + device.getAddress());
                                                connectToDevice(foundDevice, false);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            };

            // Posted to the main looper, so the scan start and the connect happen on the thread
            // that also runs the GATT client closes.
            mainHandler.post(connectTask);

        }
    }

    /**
     * Looks up or caches the device and starts a non-auto, non-probe connect, which scans for the
     * device unless legacy mode is on.
     */
    public void connectByAddress(String address) {
        BluetoothDevice device = knownDevices.get(address);
        if(device == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return;
            } else {
                knownDevices.put(address, device);
            }
        }
        connect(device,false, false);
    }

    /**
     * Same lookup as connectByAddress, but connects with autoConnect, which skips the scan and
     * passes autoConnect on through connectToDevice to connectGatt.
     */
    public void autoConnectByAddress(String address) {
        BluetoothDevice device = knownDevices.get(address);
        if(device == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return;
            } else {
                knownDevices.put(address, device);
            }
        }
        connect(device,true, false);
    }

    /**
     * Wraps closeDelayed for the 3000 ms post in disconnectAddress.
     */
    private Runnable createDisconnectTask(BluetoothGatt connectedDevice) {
        return () -> {
            closeDelayed(connectedDevice);
        };

    }

    /**
     * A pending flag is dropped when that device is connected. With nothing pending,
     * scanning is reset so the start branch runs.
     */
    public void startRegularScan() {

        MainApplication mainApplication = (MainApplication) context.getApplicationContext();

        if ((mainApplication.getService().primaryRetryPending) && (mainApplication.getService().primaryState == BluetoothProfile.STATE_CONNECTED)) {
            mainApplication.getService().primaryRetryPending = false;
        }
        if ((mainApplication.getService().redRetryPending) && (mainApplication.getService().redState == BluetoothProfile.STATE_CONNECTED)) {
            mainApplication.getService().redRetryPending = false;
        }

        // With no retries pending, scanning is forced false even if a scan is running, so the
        // start branch below runs and ends without scanning.
        if ((!mainApplication.getService().primaryRetryPending) && (!mainApplication.getService().redRetryPending)) {
            Log.d("acmeone", "");
            scanning = false;
        }

        if(scanning == true) {
            // already scanning: report the pending devices as searching
            DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
            if (mainApplication.getService().primaryRetryPending) {
                reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mainApplication.getService().primaryAddress);
            }
            if (mainApplication.getService().redRetryPending) {
                reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mainApplication.getService().redAddress);
            }
        }
        else if(scanning == false) {
            // Legacy mode never sets scanning, so every call in that mode goes through this branch
            // again.
            if(!legacyMode) scanning = true;
            // start regular scan and connect to all found devices
            Log.d("acmeone", "scanning Regular");
            scheduleJobDelayed(1);

            if(legacyMode) {
                if((mainApplication.getService().primaryAddress != null) && (mainApplication.getService().primaryRetryPending)) {
                    // legacyConnect returns true only when no device object can be obtained; the
                    // method then returns with that retry flag still set and the red device not
                    // tried.
                    if(legacyConnect(mainApplication, mainApplication.getService().primaryAddress)) return;

                    mainApplication.getService().primaryRetryPending = false;
                }
                if((mainApplication.getService().redAddress != null) && (mainApplication.getService().redRetryPending)) {
                    if(legacyConnect(mainApplication, mainApplication.getService().redAddress)) return;

                    mainApplication.getService().redRetryPending = false;
                }
                scanning = false;
            }
            else {
                // This checks again after the legacy split: with nothing pending, the call only
                // reschedules the job and leaves scanning false.
                if ((!mainApplication.getService().primaryRetryPending) && (!mainApplication.getService().redRetryPending)) {
                    Log.d("acmeone", "");
                    scanning = false;
                }
                else {
                    // if scanning is false, run scanner
                    DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
                    if (mainApplication.getService().primaryRetryPending) {
                        reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mainApplication.getService().primaryAddress);
                    }
                    if (mainApplication.getService().redRetryPending) {
                        reporter.setStatus(ConnectionState.SEARCHING.ordinal(), mainApplication.getService().redAddress);
                    }
                    // One SCAN_MODE_BALANCED scan serves both pending devices; each match is
                    // handled by its own block below.
                    restartScan(null, true, true, new DeviceFoundListener() {
                        @Override
                        public void onDeviceFound(BluetoothDevice device, int rssi) {
                            if ((mainApplication.getService().primaryAddress != null) && (mainApplication.getService().primaryRetryPending) && (mainApplication.getService().primaryAddress.matches(device.getAddress()))) {
                                // The flag is cleared and the scan stopped before connecting, so
                                // later results for this address are ignored.
                                mainApplication.getService().primaryRetryPending = false;
                                restartScan(null, false, false, null);
                                scanning = false;
                                int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.d("acmeone", "Regular Connecting - state connecting to " + device.getAddress());
                                    connectToDevice(device, false);
                                } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                    Log.d("acmeone", "Connecting - state connected to " + device.getAddress());
                                    sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
                                }
                                // The recursive call starts a fresh scan for the device that is
                                // still pending. For example, with both pending and the primary
                                // found, the primary flag goes false and scanning goes false, so
                                // the call sets scanning true and scans for red alone.
                                startRegularScan();
                            }
                            if ((mainApplication.getService().redAddress != null) && (mainApplication.getService().redRetryPending) && (mainApplication.getService().redAddress.matches(device.getAddress()))) {
                                mainApplication.getService().redRetryPending = false;
                                restartScan(null, false, false, null);
                                scanning = false;
                                int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.d("acmeone", "Regular Connecting - state connecting to " + device.getAddress());
                                    connectToDevice(device, false);
                                } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                    Log.d("acmeone", "Connecting - state connected to " + device.getAddress());
                                    sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
                                }
                                startRegularScan();
                            }
                        }
                    });
                }


            }
        }
    }

    /**
     * Runs connect with probe set, which searches for both preferred devices; the device built
     * from address is used only for the adapter-off report and the connecting log.
     */
    public void connectTwoDevices(String address) {
        BluetoothDevice device = knownDevices.get(address);
        if(device == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return;
            } else {
                knownDevices.put(address, device);
            }
        }
        connect(device,false, true);
    }

    /**
     * Connects without a scan of its own, although connectToDevice still scans for devices whose
     * type is not LE. The job is rescheduled before the null check, so a null address reschedules
     * and returns.
     */
    public void connectDirect(String address) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();

        scheduleJobDelayed(1);

        BluetoothDevice device = knownDevices.get(address);
        if(address == null) return;
        if(device == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return;
            } else {
                knownDevices.put(address, device);
            }
        }
        Log.d("acmeone","Direct - state connecting to " + device.getAddress());
        connectToDevice(device, false);

    }

    /**
     * Connects by address without scanning. It returns true only when no device could be obtained;
     * a connecting or disconnecting system state returns false with nothing done.
     */
    private boolean legacyConnect(MainApplication mainApplication, String address) {
        BluetoothDevice device = knownDevices.get(address);
        Log.d("acmeone","legacy connect" + address);
        if(device == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                return true;
            }
            knownDevices.put(address, device);
        }
        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d("acmeone", "Regular Connecting - state connecting to " + device.getAddress());
            connectToDevice(device, false);
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            Log.d("acmeone", "Connecting - state connected to " + device.getAddress());
            sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
        }
        return false;
    }

    /**
     * Disconnects now and closes 3000 ms later on the main thread, so the disconnect can go out
     * and onConnectionStateChange can run before close() stops further callbacks. The
     * gattConnections entry takes precedence; if there is none, gatt is checked before gattAlt.
     */
    public void disconnectAddress(String address) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        if(mainApplication.getService().gattConnections.containsKey(address)) {
            BluetoothGatt connectedDevice = mainApplication.getService().gattConnections.get(address);
            if(connectedDevice != null) {
                connectedDevice.disconnect();
                Runnable disconnectTask = createDisconnectTask(connectedDevice);
                mainHandler.postDelayed(disconnectTask, 3000);
            }
        }
        else {
            if((gatt != null) && (gatt.getDevice().getAddress().matches(address))) {
                gatt.disconnect();
                Runnable disconnectTask = createDisconnectTask(gatt);
                mainHandler.postDelayed(disconnectTask, 3000);
            }
            else if ((gattAlt != null) && (gattAlt.getDevice().getAddress().matches(address))) {
                gattAlt.disconnect();
                Runnable disconnectTask = createDisconnectTask(gattAlt);
                mainHandler.postDelayed(disconnectTask, 3000);
            }
        }
    }

    /**
     * Closes the client stored for the address, which may be a different object from the one
     * passed, and removes its entry. If the entry is already gone, for example after
     * onConnectionStateChange handled the disconnect, the passed client is closed instead.
     */
    private void closeDelayed(BluetoothGatt connectedDevice) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        String address = connectedDevice.getDevice().getAddress();
        if(mainApplication.getService().gattConnections.containsKey(address)) {
            connectedDevice = mainApplication.getService().gattConnections.get(address);
            if(connectedDevice != null) {
                connectedDevice.close();
                Log.d("acmeone", "Post delayed disconnect");
            }
            Log.d("acmeone","remove1");
            mainApplication.getService().gattConnections.remove(address);
        }
        else {
            connectedDevice.close();
        }
    }

    /**
     * Reads both addresses once at call time and hands a shared foundDevices list and finishTask
     * to PreferredConnectListener through the location-settings check. TwoDeviceFinder fills the
     * list while the scan runs.
     */
    private void scanForPreferredDevices(boolean autoConnect) {
        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        String primaryAddress = mainApplication.getService().primaryAddress;
        String secondaryAddress = mainApplication.getService().redAddress;
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

        if(handler == null) {
            handler = new Handler();
        }

        // Runs when the search times out or location is off: scans stop, each found device that
        // matches an address is connected, and each address not found gets a direct connect.
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                restartScan(null, false, false, null);
                scanning = false;
                boolean connectedPrimary = false;
                boolean connectedSecondary = false;
                for(BluetoothDevice device : foundDevices) {
                    if(
                            (primaryAddress != null) &&
                            primaryAddress.matches(device.getAddress())
                    ) {
                        connectToDevice(device, false);
                        connectedPrimary = true;
                    }
                    if(
                            (secondaryAddress != null) &&
                            (secondaryAddress.matches(device.getAddress()))
                    ) {
                        connectToDevice(device, false);
                        connectedSecondary = true;
                    }
                }
                if(!connectedPrimary) {
                    Log.d("acmeone","Not found Primary");
                    // connectDirect returns after rescheduling the job when the address is null,
                    // so a missing address here starts no connection.
                    connectDirect(primaryAddress);
                }
                if(!connectedSecondary) {
                    Log.d("acmeone","Not found Secondary");
                    connectDirect(secondaryAddress);
                }
            }
        };

        mainApplication.checkLocationSettings(new PreferredConnectListener(this, finishTask, foundDevices, primaryAddress, secondaryAddress));

    }



    /**
     * Picks the slot from the primary address and drops queued commands for this address. If the
     * system already reports a GATT connection, it only broadcasts and opens nothing new. A device
     * whose type is not DEVICE_TYPE_LE is scanned for first. On a match the timeout is cancelled
     * and the found device is connected; after 30000 ms with no match it
     * connects anyway.
     */
    void connectToDevice(BluetoothDevice connectingDevice, boolean auto) {
        // The slot is computed once and captured by the tasks below, so a change to primaryAddress
        // during the scan does not move this connection to the other slot.
        int gattIndex = getConnectionIndex(connectingDevice.getAddress());

        MainApplication mainApplication = (MainApplication) context.getApplicationContext();
        // Earlier queued commands for this address are dropped before a new client is opened.
        mainApplication.getService().gattCommandQueue.clearCommands(connectingDevice.getAddress());

        int bluetoothConnectionState = bluetoothManager.getConnectionState(connectingDevice, BluetoothProfile.GATT);
        if(bluetoothConnectionState == BluetoothProfile.STATE_CONNECTED) {
            sendBroadcast("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED", null);
        }
        else {
            // Any type other than DEVICE_TYPE_LE, including unknown, classic and dual, is scanned
            // for before connecting.
            if(connectingDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                // Scan to find device
                Log.d("acmeone","Device type UNKNOWN - scanning");
                // The handler is bound to the calling thread's looper, and the timeout and the
                // found-device path both cancel or use the same timeoutTask.
                Handler timeoutHandler = new Handler();
                Runnable timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        restartScan(null, false, false, null);
                        Log.d("acmeone","Device type UNKNOWN not found - scan stop ");

                        // connectGatt with a transport argument exists from API 23 onwards, so
                        // older releases use the overload without it.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            postLeConnect(connectingDevice, gattIndex,  auto);
                        } else {
                            postConnect(connectingDevice, gattIndex,  auto);
                        }
                    }
                };
                timeoutHandler.postDelayed(timeoutTask, 30000);
                DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
                reporter.setStatus(ConnectionState.SEARCHING.ordinal(), connectingDevice.getAddress());
                // The scan uses SCAN_MODE_BALANCED, and its listener compares each result against
                // the wanted address.
                restartScan(connectingDevice, true, true, new DeviceFoundListener() {
                    @Override
                    public void onDeviceFound(BluetoothDevice foundDevice, int rssi) {
                        if(foundDevice.getAddress().matches(connectingDevice.getAddress())) {
                            Log.d("acmeone","Device type UNKNOWN found - connecting ");
                            timeoutHandler.removeCallbacks(timeoutTask);
                            restartScan(null, false, false, null);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                postLeConnect(foundDevice, gattIndex, auto);
                            } else {
                                postConnect(foundDevice, gattIndex, auto);
                            }
                        }
                    }
                });
            }
            else {
                Log.d("acmeone","Device type known - connecting");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    postLeConnect(connectingDevice, gattIndex, auto);

                } else {

                    postConnect(connectingDevice, gattIndex, auto);
                }
            }

        }
    }

    /**
     * Sets the AUTO_CONNECTING or CONNECTING status and opens an LE-transport client with its own
     * callback. Slot 0 goes into gattAlt and slot 1 into gatt, and the client already in that slot
     * is closed first, so each slot holds one open client from this method.
     */
    private void connectLe(boolean auto, BluetoothDevice connectingDevice, int gattIndex) {
        DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
        if(auto) {
            reporter.setStatus(ConnectionState.AUTO_CONNECTING.ordinal(), connectingDevice.getAddress());
        }
        else {
            reporter.setStatus(ConnectionState.CONNECTING.ordinal(), connectingDevice.getAddress());
        }
        if(gattIndex == 0) {
            if (gattAlt != null) {
                gattAlt.close();
            }
            gattAlt = connectingDevice.connectGatt(
                    context,
                    auto,
                    createGattCallback(),
                    BluetoothDevice.TRANSPORT_LE
            );
        }
        else {
            if (gatt != null) {
                gatt.close();
            }
            gatt = connectingDevice.connectGatt(
                    context,
                    auto,
                    createGattCallback(),
                    BluetoothDevice.TRANSPORT_LE
            );
        }
    }

    /**
     * Same as connectLe, but for releases before API 23; it calls connectGatt without a transport
     * argument.
     */
    private void connectLegacy(boolean auto, BluetoothDevice connectingDevice, int gattIndex) {
        DeviceStatusReporter reporter = DeviceStatusReporter.getInstance(context);
        if(auto) {
            reporter.setStatus(ConnectionState.AUTO_CONNECTING.ordinal(), connectingDevice.getAddress());
        }
        else {
            reporter.setStatus(ConnectionState.CONNECTING.ordinal(), connectingDevice.getAddress());
        }
        if(gattIndex == 0) {
            if (gattAlt != null) {
                gattAlt.close();
            }
            gattAlt = connectingDevice.connectGatt(
                    context,
                    auto,
                    createGattCallback()
            );
        }
        else {
            if (gatt != null) {
                gatt.close();
            }
            gatt = connectingDevice.connectGatt(
                    context,
                    auto,
                    createGattCallback()
            );
        }
    }

    /**
     * Builds an intent with the given Integer extras; null extras send the bare action.
     */
    private void sendBroadcast(String action, HashMap<String, Integer> extras) {
        final Intent intent = new Intent(action);

        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());

        if(extras != null) {
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.get(key));
            }
        }

        context.sendBroadcast(intent);
    }

    /**
     * Posts scheduleJob to the main looper, so callers on any thread schedule the job in posting
     * order.
     */
    private void scheduleJobDelayed(final int jobId) {
        Runnable customRunnable = () -> scheduleJob(jobId);

        mainHandler.post(customRunnable);

    }

    /**
     * Replaces any job with this id with a persisted periodic DeviceSearchService job every 300000
     * ms. Cancelling first means each call restarts the period.
     */
    private void scheduleJob(int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService( Context.JOB_SCHEDULER_SERVICE );
        jobScheduler.cancel(jobId);
        ComponentName componentName = new ComponentName(context, DeviceSearchService.class);
        JobInfo info;
        // From API 24 the flex is given as well; a flex equal to the interval lets the job run
        // anywhere within each 300000 ms window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            info = new JobInfo.Builder(jobId, componentName)
                    .setRequiresDeviceIdle(false)
                    .setRequiresCharging(false)
                    .setPeriodic(300000, 300000)
                    .setPersisted(true)
                    .build();
        }
        else {
            info = new JobInfo.Builder(jobId, componentName)
                    .setPeriodic(300000)
                    .setPersisted(true)
                    .build();
        }
        Log.d("acmeone","Schedule service for jobId: " + jobId);
        jobScheduler.schedule(info);
    }

    /**
     * Must be set before connecting, because connect and the GATT callbacks call it without a null
     * check.
     */
    public void setDisconnectListener(ItemSelectedListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

}
