/*
 * Runs as a foreground service that holds Bluetooth LE connections to up to two tracking devices,
 * a primary ("blue") one and a secondary ("red") one, and turns their characteristic values into
 * usage records, alerts and in-app broadcasts. onStartCommand puts the service in the foreground,
 * and startInitialize then runs initialize on a background task. initialize loads the device
 * addresses from preferences, registers the listeners on BleConnectionManager and starts
 * connecting after a premium check. Connection-state callbacks arrive in onConnectionStateChanged,
 * which requests reads and notifications or runs the retry ladder. Value callbacks arrive in
 * handleCharacteristic, which decodes counter, history, timestamp and device-type data, queues
 * usage tasks on usageQueue and broadcasts package-local intents. State for each device sits in
 * two-slot arrays where index 0 is the primary device and index 1 is the red one.
 */
package eu.soltavia.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.data.BackgroundSync;
import app.data.BleConnectionManager;
import app.data.DatabaseMigrations;
import data.DeviceDatabase;
import app.data.DeviceStatusReporter;
import app.data.PremiumManager;
import app.usage.RegularUsageTask;
import app.usage.SendPuffTask;
import app.usage.UsageQueue;

import com.amazonaws.models.nosql.NewDrugDO;
import com.amazonaws.models.nosql.ProfilesDO;
import com.amazonaws.models.nosql.PuffsDO;
import com.amazonaws.models.nosql.ReminderDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.activities.Alarm;
import eu.soltavia.activities.SplashActivity;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.ReminderHolder;
import eu.soltavia.entities.UuidKey;
import eu.soltavia.entities.premium.License;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.utils.ConnectionState;
import eu.soltavia.utils.CompletionListener;
import eu.soltavia.utils.DataCollector;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.DateRangeUtils;
import eu.soltavia.utils.GattCharacteristicCallback;
import eu.soltavia.utils.IndexChangeListener;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.Prefs;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Objects;

import exceptions.BluetoothException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shots.ShotLookup;
import shots.ShotLookupResult;

import commands.GattCommandQueue;

/**
 * Clients reach the service instance through LocalBinder from onBind. Most public connect and read
 * methods use bleManager and the queues, which exist only after initialize has run.
 */
public class MainService extends Service {

    /**
     * onBind returns this binder, so a client bound in the same process can call getService and
     * use the service's public fields and methods directly.
     */
    private final IBinder binder = new LocalBinder();
    MainApplication appInstance;
    private BleConnectionManager bleManager;
    private DeviceDatabase database;

    /**
     * Created empty by each initialize call. In this class it is only read when a counter value
     * arrives, to log its keys, and it is null until initialize has run.
     */
    public Map<String, BluetoothGatt> gattConnections;
    /**
     * Replaced with a fresh queue when the connection mode drops to 0 or when clearing it throws
     * ConcurrentModificationException. Callers should read the field again rather than keep an old
     * reference, because the replacement drops every queued command for both devices.
     */
    public GattCommandQueue gattCommandQueue;
    /**
     * Every shot found in counter notifications or history reads is queued here as a
     * RegularUsageTask or SendPuffTask. It is created by initialize, so no characteristic may be
     * handled before initialize has run.
     */
    public UsageQueue usageQueue;
    /**
     * The foreground notification once the service has started; update() posts it again.
     */
    public ForegroundNotification notification;

    /**
     * Keeps the Notification built in onStartCommand. It is posted under id 5, the same id passed
     * to startForeground, so update replaces the foreground notification instead of adding a
     * second one.
     */
    public class ForegroundNotification {
        private final Notification built;

        ForegroundNotification(Notification built) {
            this.built = built;
        }

        /**
         * Posts the same built Notification object again under id 5. Nothing in it is rebuilt, so
         * any change to its content has to be made on the object before this call.
         */
        public void update() {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(5, built);
        }
    }

    /**
     * Last mode reported by the manager's state listener. In onConnectionModeChanged, 1 reconnects
     * the known devices, 0 closes every connection, and any other value is only stored.
     */
    public int connectionMode = 1;
    /**
     * Both hold BluetoothProfile STATE_ constants and start at 0, which is STATE_DISCONNECTED. The
     * connect paths check them for STATE_CONNECTING or STATE_CONNECTED so that a device is not
     * connected twice.
     */
    public int primaryState = 0;
    public int redState = 0;

    /**
     * Set true when a disconnect starts a scan-based retry for that device. The code shown here
     * never clears them.
     */
    public boolean primaryRetryPending = false;
    public boolean redRetryPending = false;
    /**
     * Index 0 is primary and 1 is red. While a slot is true, history parsing stops at an all-ones
     * entry, skips zero entries, ignores entries whose puff number is not positive, and returns at
     * once when the counter is zero or less.
     */
    public boolean[] firstSyncPending = new boolean[]{true, true};

    /**
     * Loaded by initialize from preferences. Every slot decision compares against these with
     * String.matches, so a null address disables that slot's branch.
     */
    public String primaryAddress = null;
    public String redAddress = null;

    /**
     * Set by markDeviceDisconnected before the link is closed. The next disconnect callback for
     * that address consumes the flag, marks the slot disconnected and skips the retry ladder.
     */
    boolean redDisconnectRequested;
    boolean primaryDisconnectRequested;
    /**
     * Set true once a slot's retries have run out and autoConnectByAddress was started. A
     * successful connection, the retry branch or a switch to mode 1 sets it back to false.
     */
    boolean primaryRetryExhausted;
    boolean redRetryExhausted;
    /**
     * Set by initialize after the listeners are registered. connectDevice, connectRegular and
     * autoConnectBoth do nothing while it is false.
     */
    boolean initialized;
    /**
     * Phone time in milliseconds of the last counter event that got past the 100 ms filter in
     * handleCharacteristic. Zero means no event has been accepted yet.
     */
    long lastHistoryCheckMillis;
    /**
     * Last value read from each device's timestamp characteristic, -1 until the first read.
     * History parsing treats the gap between this value and a time code as a number of minutes.
     * getDeviceTimes hands out this live array, not a copy.
     */
    private final int[] deviceTimes = new int[]{-1, -1};
    /**
     * Phone time at which deviceTimes was last read for each slot, null until then. The history
     * parser dereferences it, so a timestamp read has to be handled before a history read for the
     * same device.
     */
    private final Date[] lastReadTimes = new Date[]{null, null};
    /**
     * Dates set by onPrimaryTimestampRequested and onRedTimestampRequested. While a slot is
     * non-null, each timestamp value that arrives writes a new device time. Only the non-regular
     * timestamp path clears the slot afterwards.
     */
    private final Date[] pendingSyncTimes = new Date[]{null, null};

    /**
     * True after each connect. A counter change notification sets the slot to false, which makes
     * the next history read request a fresh read and skip parsing once.
     */
    private final boolean[] historyNeeded = new boolean[]{true, true};
    /**
     * Last counter value decoded for each slot. History parsing numbers puffs down from it, and
     * saveRegularShot receives the red slot's value.
     */
    private final int[] deviceCounters = new int[]{0, 0};

    /**
     * Number of scan-based reconnect attempts a device gets after unexpected disconnects before
     * the service falls back to autoConnectByAddress.
     */
    public final int defaultRetryCount = 10;
    /**
     * Set from connectDevice's isNew. When it is false, the history read on the next successful
     * connect is skipped, and the flag returns to true right after that connect.
     */
    private boolean refreshOnConnect = true;
    /**
     * Static, so every instance of the service shares one RSSI polling timer per device.
     * startPrimaryRssi and startRedRssi cancel the old timer before they create a new one.
     */
    private static Timer primaryRssiTimer;
    private static Timer redRssiTimer;
    /**
     * Counted down by one for each unexpected disconnect. A connect, a switch to mode 1 or an
     * explicit disconnect request sets the count back to defaultRetryCount.
     */
    int primaryRetriesLeft = 10;
    int redRetriesLeft = 10;

    /**
     * Caches the application context on first use and casts it to MainApplication. The cast
     * requires that the application class is MainApplication.
     */
    private MainApplication getMainApp() {
        if (appInstance == null) {
            appInstance = (MainApplication) this.getApplicationContext();
        }
        return appInstance;
    }

    private PendingIntent createRestartIntent() {
        Intent intent = new Intent(getApplicationContext(), eu.soltavia.services.MainService.class);
        // Request code 1, immutable. onTaskRemoved fires this intent. From Android 8 on, only a
        // foreground start is allowed from the background; onStartCommand calls startForeground.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Empty completion passed to the SendPuffTask that saveRegularShot queues when its reminder
     * lookup throws.
     */
    private static void noOpAlarmCallback() {
    }

    /**
     * Looks up the newest shot record (limit 1) and compares its controlLevel with the level
     * captured before the puff was queued. The lookup must return at least one item; the only
     * caller schedules this only when a record existed before the puff.
     */
    private void checkControlDrop(int counter) {
        DatabaseMigrations db = new DatabaseMigrations();
        ShotLookupResult state = new ShotLookupResult();
        state.items = new ArrayList<>();
        ShotLookup.lookup(this, state, db, 1);
        // Any difference between the two levels, in either direction, raises the alert.
        if (counter != state.items.get(0).record.controlLevel) {
            BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(
                    getString(R.string.control_drop), getString(R.string.control_drop_text),
                    null);
        }
        db.close();
    }

    /**
     * Empty completion for SendPuffTasks queued from history reads.
     */
    private static void noOpHistoryCallback() {
    }

    // Premium check for the legacy single-device address; moves a licensed address to "deviceAddressNew".
    private static void checkPremiumForDevice(String deviceAddress, SharedPreferences finairPrefs, CompletionListener onResult, Premium premium, ApiError error) {
        // The license loop only moves a matching address from "deviceAddress" to
        // "deviceAddressNew" in the app-wide preferences. The result depends only on premium: true
        // when Bluetooth is available and the active-until date is non-null and later than now. A
        // null premium or a null license list gives false.
        boolean licenseOk = false;
        if (premium != null && premium.licenses != null) {
            for (License lic : premium.licenses) {
                if (lic.code.equals(deviceAddress)) {
                    SharedPreferences.Editor e = finairPrefs.edit();
                    e.putString("deviceAddressNew", deviceAddress);
                    e.remove("deviceAddress");
                    e.apply();
                }
            }
            licenseOk = premium.isBluetoothAvailable()
                    && premium.isActive() != null && premium.isActive().after(new Date());
        }
        onResult.onComplete(licenseOk);
    }

    // Premium check by license code; falls back to the general premium fetch when no licenses came back.
    private static void checkLicensedDevice(String deviceAddress, SharedPreferences finairPrefs, CompletionListener onResult, PremiumManager premiumManager, Premium premium, ApiError error) {
        // When premium and its license list are present, onComplete(true) runs once for each
        // license whose code equals the address and that passes the availability and date test.
        // When none pass, onResult is not called and no connection starts.
        boolean licenseOk = false;
        if (premium != null && premium.licenses != null) {
            for (License lic : premium.licenses) {
                if (lic.code.equals(deviceAddress)) {
                    SharedPreferences.Editor e = finairPrefs.edit();
                    e.putString("deviceAddressNew", deviceAddress);
                    e.remove("deviceAddress");
                    e.apply();
                    licenseOk = premium.isBluetoothAvailable()
                            && premium.isActive().after(new Date());
                    if (licenseOk) onResult.onComplete(true);
                }
            }
            return;
        }
        // Reached only when premium or its license list is null. The general premium fetch then
        // decides the result, and checkPremiumForDevice moves the address in preferences if a
        // license matches.
        premiumManager.fetchPremium((p, e2) -> MainService.checkPremiumForDevice(deviceAddress, finairPrefs, onResult, p, e2));
    }

    // Premium availability check without a device context.
    private static void checkPremiumAvailable(CompletionListener onResult, Premium premium, ApiError error) {
        // True only for a non-null premium with Bluetooth available and an active-until date later
        // than now.
        onResult.onComplete(premium != null && premium.isBluetoothAvailable()
                && premium.isActive() != null
                && premium.isActive().after(new Date()));
    }

    // Connects the primary device once location is known to be enabled.
    private void connectPrimaryIfEnabled(String regularAddress, boolean locationOk) {
        Log.d("inhalotracker", "connectRegular BTstate: " + bleManager.bluetoothState + "mConnectionStatePrimary state:" + primaryState + "location state:" + (locationOk ? "enabled" : "disabled"));
        // The STATE_CONNECTING check stops a second connect request while the first is still
        // pending, for example when two premium callbacks arrive close together.
        if (locationOk && primaryState != BluetoothProfile.STATE_CONNECTING) {
            primaryState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectByAddress(regularAddress);
        }
    }

    // Connects the primary device after the premium check, asking for the location state first when needed.
    private void requestPrimaryConnection(String regularAddress, boolean premiumOk) {
        // In legacy mode the location check is skipped and the connect happens straight away.
        // Otherwise the connect waits for the location-settings callback and happens only if
        // location is enabled.
        if (!premiumOk) return;
        if (!bleManager.legacyMode)
            getMainApp().checkLocationSettings(locationState -> connectPrimaryIfEnabled(regularAddress, locationState));
        else if (primaryState != BluetoothProfile.STATE_CONNECTING) {
            primaryState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectByAddress(regularAddress);
        }
    }

    // Connects the red device once location is known to be enabled.
    private void connectRedIfEnabled(String regularAddress, boolean locationOk2) {
        // Same guard as the primary path, applied to redState.
        if (locationOk2 && redState != BluetoothProfile.STATE_CONNECTING) {
            redState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectByAddress(regularAddress);
        }
    }

    // Connects the red device after the premium check, asking for the location state first when needed.
    private void requestRedConnection(String regularAddress, boolean premiumOk2) {
        // Red-slot twin of requestPrimaryConnection. A false premium result stops here and
        // redState is left unchanged.
        if (!premiumOk2) return;
        if (!bleManager.legacyMode)
            getMainApp().checkLocationSettings(locationState -> connectRedIfEnabled(regularAddress, locationState));
        else if (redState != BluetoothProfile.STATE_CONNECTING) {
            redState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectByAddress(regularAddress);
        }
    }

    // Connects both devices once location is known to be enabled.
    private void connectBothIfEnabled(String regularAddress, boolean locationOk2) {
        // Both slots are marked connecting and a single connectTwoDevices call is made with the
        // primary address. Unlike the single-device paths, no check for STATE_CONNECTING is done
        // first.
        if (locationOk2) {
            redState = BluetoothProfile.STATE_CONNECTING;
            primaryState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectTwoDevices(regularAddress);
        }
    }

    // Connects both devices, asking for the location state first when needed.
    private void connectBothWithLocation(String regularAddress, boolean premiumOk2) {
        // Chooses between the location-checked path and a direct connect by bleManager.legacyMode,
        // the same choice the single-device paths make.
        if (!bleManager.legacyMode)
            getMainApp().checkLocationSettings(locationState -> connectBothIfEnabled(regularAddress, locationState));
        else {
            redState = BluetoothProfile.STATE_CONNECTING;
            primaryState = BluetoothProfile.STATE_CONNECTING;
            bleManager.connectTwoDevices(regularAddress);
        }
    }

    // GATT connection state change: updates state and prefs, reads characteristics or retries / auto-reconnects.
    private void onConnectionStateChanged(SharedPreferences finairPrefs, String address, int connectState, int status) {
        // Handles every connection change the manager reports. On connect, the primary slot is
        // chosen when the address equals primaryAddress, and any other address is treated as the
        // red device.
        if (connectState == BluetoothProfile.STATE_CONNECTED) {
            String deferredAction;
            int deferredSelector;

            if (address.equals(primaryAddress)) {
                primaryRetryExhausted = false;
                primaryRetriesLeft = defaultRetryCount;
                primaryState = BluetoothProfile.STATE_CONNECTED;
                // Clears the location stored when the device was lost and records when its
                // connection state changed.
                finairPrefs.edit().putString("lastLocationBlue", null).apply();
                finairPrefs.edit().putLong("blueDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
                // Selector 0 or 1 picks the array slot and the notification channel passed to
                // enableNotification, and the action tells the UI which device connected.
                deferredAction = "eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_BLUE";
                deferredSelector = 0;
            } else {
                redRetryExhausted = false;
                redRetriesLeft = defaultRetryCount;
                redState = BluetoothProfile.STATE_CONNECTED;
                finairPrefs.edit().putString("lastLocationRed", null).apply();
                finairPrefs.edit().putLong("redDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
                deferredAction = "eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_RED";
                deferredSelector = 1;
            }

            // Geofences are removed only once every configured device is connected: both devices
            // when both addresses are set, otherwise the single configured one.
            if ((primaryAddress != null && redAddress != null)) {
                if (primaryState == BluetoothProfile.STATE_CONNECTED && redState == BluetoothProfile.STATE_CONNECTED) {
                    getMainApp().removeGeofences2();
                }
            } else if (primaryAddress != null) {
                if (primaryState == BluetoothProfile.STATE_CONNECTED) {
                    getMainApp().removeGeofences2();
                }
            } else if (redAddress != null) {
                if (redState == BluetoothProfile.STATE_CONNECTED) {
                    getMainApp().removeGeofences2();
                }
            }

            DeviceStatusReporter.getInstance(getApplicationContext()).setStatus(ConnectionState.CONNECTED.ordinal(), address);
            broadcastAction(deferredAction);
            // The timestamp is requested before the history. The history parser needs
            // lastReadTimes and deviceTimes for the slot, which only a handled timestamp value
            // sets.
            readCharacteristic(address, DeviceDatabase.timestampUuid);
            readCharacteristic(address, DeviceDatabase.counterUuid);
            enableNotification(address, deferredSelector, DeviceDatabase.timestampUuid);
            enableNotification(address, deferredSelector, DeviceDatabase.counterUuid);
            // A connect started through connectDevice with isNew false skips this history read.
            // The flag is set back to true at once so that later connects read the history again.
            if (refreshOnConnect) readCharacteristic(address, DeviceDatabase.historyUuid);
            refreshOnConnect = true;
            // Makes the next history read for this slot be parsed instead of re-requested.
            historyNeeded[deferredSelector] = true;
            readCharacteristic(address, DeviceDatabase.deviceTypeUuid);
            // With Bluetooth monitoring enabled, notification 28 is cancelled and posted again so
            // that it reflects the new connection.
            if (finairPrefs.getBoolean("monitoring_bluetooth", false)) {
                NotificationManager notificationManager = (NotificationManager)
                        getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(28);
                BackgroundSync.getInstance((MainApplication) getApplication()).showNotification("Inhalo Tracker", "", 28);
            }

        } else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
            // Only for statuses 0, 8 or 14, and only when the slot was connected, the last
            // location is saved for that slot (0 or 1) and geofences are added.
            if (status == 0 || status == 8 || status == 14) {
                if (primaryState == BluetoothProfile.STATE_CONNECTED) {
                    if (primaryAddress != null && address.matches(primaryAddress)) {
                        getMainApp().saveLastLocation(0);
                        getMainApp().addGeofences2();
                    }
                }
            }
            if (status == 0 || status == 8 || status == 14) {
                if (redState == BluetoothProfile.STATE_CONNECTED) {
                    if (redAddress != null && address.matches(redAddress)) {
                        getMainApp().saveLastLocation(1);
                        getMainApp().addGeofences2();
                    }
                }
            }

            // A bluetoothState of 0 closes all connections with no retry. Any other value goes on
            // to the retry ladder below.
            if (bleManager.bluetoothState == 0) {
                bleManager.closeAllConnections();
            } else {
                try {
                    // Short pause on the callback thread before the retry or auto-connect request
                    // is made.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("inhalotracker", "retry count primary: " + primaryRetriesLeft + " retry count secondary: " + redRetriesLeft);
                // Retry ladder traced from 10: each unexpected disconnect with retries left closes
                // the link, counts down, marks the slot connecting and starts a scan. After ten of
                // them the count is 0, so the eleventh starts autoConnectByAddress and resets the
                // count to 10. A disconnect after that enters the scan-based branch again.
                if (primaryAddress != null && address.matches(primaryAddress)) {
                    if (primaryDisconnectRequested == false) {
                        if (primaryRetriesLeft > 0 && primaryDisconnectRequested == false) {
                            bleManager.disconnectDevice(primaryAddress);
                            primaryRetriesLeft--;
                            primaryState = BluetoothProfile.STATE_CONNECTING;
                            primaryRetryPending = true;
                            primaryRetryExhausted = false;
                            broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE");
                            bleManager.startRegularScan();
                        } else {
                            if (primaryRetryExhausted == false) {
                                primaryState = BluetoothProfile.STATE_DISCONNECTED;
                                primaryRetriesLeft = defaultRetryCount;
                                bleManager.disconnectDevice(primaryAddress);
                                primaryRetryExhausted = true;
                                // With the exhausted flag set and the count back at the default,
                                // the next disconnect for this address takes the retry branch
                                // rather than this one.
                                bleManager.autoConnectByAddress(primaryAddress);
                                broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE");
                            }
                        }
                    } else {
                        // A disconnect the app asked for through markDeviceDisconnected consumes
                        // the flag and leaves the slot disconnected, with no retry.
                        primaryDisconnectRequested = false;
                        primaryState = BluetoothProfile.STATE_DISCONNECTED;
                    }
                }

                if (redAddress != null && address.matches(redAddress)) {
                    if (redDisconnectRequested == false) {
                        if (redRetriesLeft > 0 && redDisconnectRequested == false) {
                            bleManager.disconnectDevice(redAddress);
                            redRetriesLeft--;
                            redState = BluetoothProfile.STATE_CONNECTING;
                            redRetryPending = true;
                            redRetryExhausted = false;
                            broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED");
                            bleManager.startRegularScan();
                        } else {
                            if (redRetryExhausted == false) {
                                redState = BluetoothProfile.STATE_DISCONNECTED;
                                redRetriesLeft = defaultRetryCount;
                                bleManager.disconnectDevice(redAddress);
                                redRetryExhausted = true;
                                broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED");
                                bleManager.autoConnectByAddress(redAddress);
                            }
                        }
                    } else {
                        redDisconnectRequested = false;
                        redState = BluetoothProfile.STATE_DISCONNECTED;
                    }
                }
                Log.d("inhalotracker", "Autoconnect primary: " + primaryRetryExhausted);
                Log.d("inhalotracker", "Autoconnect secondary: " + redRetryExhausted);


                // Records the time of this connection change for the matching slot. The UI-facing
                // notification 28 is then refreshed when monitoring is enabled.
                if (primaryAddress != null && address.matches(primaryAddress)) {
                    finairPrefs.edit().putLong("blueDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
                }
                if (redAddress != null && address.matches(redAddress)) {
                    finairPrefs.edit().putLong("redDeviceTimeConnectionChanged", Calendar.getInstance().getTimeInMillis()).apply();
                }
                if (finairPrefs.getBoolean("monitoring_bluetooth", false)) {
                    NotificationManager notificationManager = (NotificationManager)
                            getMainApp().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(28);
                    BackgroundSync.getInstance((MainApplication) getApplication()).showNotification("Inhalo Tracker", "", 28);
                }
            }
        }
    }

    // Broadcasts the PMDI device type to the UI.
    private void broadcastDeviceType() {
        // Used as the manager's keep-alive sender. Each call broadcasts a device-type intent fixed
        // to PMDI without reading anything from the device.
        Intent keepAliveIntent = new Intent("eu.soltavia.ACTION_DEVICE_TYPE_READ");
        keepAliveIntent.setPackage(getPackageName());
        keepAliveIntent.putExtra("eu.soltavia.deviceTypeExtra", IntentFilters.InhalerType.PMDI);
        sendBroadcast(keepAliveIntent);
    }

    // Connection mode change: 1 reconnects the known devices, 0 closes everything and reports disconnection.
    private void onConnectionModeChanged(SharedPreferences finairPrefs, int mode) {
        // In mode 1 both retry counts are reset and the known devices are reconnected: both
        // together when both addresses are set, otherwise the one that is set. In mode 0 a fresh
        // command queue replaces the old one, dropping every queued command, and both slots are
        // reported as disconnected.
        connectionMode = mode;
        if (finairPrefs.getBoolean("monitoring_bluetooth", false)) {
            BackgroundSync.getInstance(getMainApp()).showNotification(
                    "Inhalo Tracker", "", 28);
        }
        if (connectionMode == 1) {
            primaryRetriesLeft = defaultRetryCount;
            redRetriesLeft = defaultRetryCount;
            // Only the exhausted flags of the devices that will reconnect are cleared.
            // connectRegular throws BluetoothException, which is printed and ignored here.
            if (redAddress != null && primaryAddress != null) {
                redRetryExhausted = false;
                primaryRetryExhausted = false;
                autoConnectBoth(primaryAddress);
            } else if (primaryAddress != null) {
                primaryRetryExhausted = false;
                try {
                    connectRegular(primaryAddress);
                } catch (BluetoothException e) {
                    e.printStackTrace();
                }
            } else {
                if (redAddress != null) {
                    redRetryExhausted = false;
                    try {
                        connectRegular(redAddress);
                    } catch (BluetoothException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (connectionMode == 0) {
            // Resets the status reporter and closes the links before the states are set and the
            // disconnected broadcasts go out, so listeners see the new state only after the
            // connections are gone.
            DeviceStatusReporter.getInstance(getApplicationContext()).reset();
            bleManager.closeAllConnections();
            gattCommandQueue = new GattCommandQueue(getApplicationContext());
            primaryState = BluetoothProfile.STATE_DISCONNECTED;
            redState = BluetoothProfile.STATE_DISCONNECTED;
            broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_BLUE");
            broadcastAction("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_RED");
        }
    }

    /**
     * Ignores the result of the guardian send.
     */
    private static void noOpLocationResult(boolean received) {
    }

    // Notifies the guardian of the usage date when the profile has a guardian number.
    private void notifyGuardianOfDate(PremiumManager premiumManager, Date uDate, ProfilesDO profile) {
        // Sends the usage time formatted with the device's date-time format for the default
        // locale. A null profile, a missing guardian number or an empty one sends nothing.
        if (profile != null && profile.getGuardianNumber() != null && !profile.getGuardianNumber().isEmpty()) {
            premiumManager.sendToGuardian(DateFormatProvider.getDateTimeFormat(getBaseContext(), Locale.getDefault()).format(uDate), MainService::noOpLocationResult);
        }
    }

    // Notifies the guardian at most once every 4 hours while premium is active.
    private void sendTimestampIfDue(Date uDate, PremiumManager premiumManager, Premium premium, ApiError error) {
        // Sends when premium and its active-until date are non-null (the date is not compared with
        // now here) and either no send is stored yet or uDate is more than four hours after the
        // stored one. For example, with a stored time of 08:00, a usage at 11:59 is skipped and
        // one at 12:01 is sent.
        if (premium != null && premium.isActive() != null
                && (getMainApp().getAppHelper().getLastSyncMillis() == 0
                || (getMainApp().getAppHelper().getLastSyncMillis() != 0
                && uDate.after(new Date(getMainApp().getAppHelper().getLastSyncMillis() + 60 * 60 * 1000 * 4))))) {
            // Stores the current time rather than uDate, so a history puff from hours ago still
            // starts a new four-hour window from now.
            getMainApp().getAppHelper().setLastSyncMillis(
                    (new Date()).getTime());
            getMainApp().getProfile(profile -> notifyGuardianOfDate(premiumManager, uDate, profile));
        }
    }

    /**
     * quitSafely lets messages already queued on the looper run, then ends the thread.
     */
    private static void quitThreadWhenDone(HandlerThread thread) {
        Log.d("DATACOLLECTING", "completed");
        thread.quitSafely();
    }

    /**
     * Runs on the handler thread. The thread ends only when collectData calls its completion.
     */
    private void sendTimestampsAndQuit(HandlerThread thread) {
        (new DataCollector(this.getApplicationContext())).collectData(() -> MainService.quitThreadWhenDone(thread));
    }

    // Saves a shot of the secondary (red) device against its latest reminder.
    private void saveRegularShot(long counter, Calendar calendar, String address, double usageTime) {
        // usageTime is a device time or history time code. This uses the red device's drug, and
        // nothing is saved while "drugRed" is unset.
        String prefsName = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE)
                .getString("userId", "");
        // Per-user preferences are stored in a file named after the userId held in the app-wide
        // preferences, and that name is an empty string when no user is stored.
        SharedPreferences userPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int drugId = userPrefs.getInt("drugRed", -1);
        if (drugId != -1) {
            DatabaseMigrations db = new DatabaseMigrations();
            List<ReminderDO> sortedReminders = db.findRemindersByDrugSorted(String.valueOf(drugId));
            if (sortedReminders != null) {
                try {
                    // Takes the last element of the sorted reminder list. An empty list makes the
                    // index -1 and lands in the catch below.
                    ReminderDO reminder = sortedReminders.get(sortedReminders.size() - 1);
                    if (reminder != null) {
                        Log.d("inhalotracker", "Alarm Saving shot");
                        // The red slot's device time is passed as the reference time, since this
                        // method serves only the red device.
                        usageQueue.enqueue(new RegularUsageTask(false, address, counter, deviceTimes[1], usageTime, usageQueue, calendar, reminder));
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // On an empty reminder list, a plain SendPuffTask is queued instead, with -1.0
                    // as its drug argument and the current date when no calendar was given.
                    Log.e("inhalotracker", "Wrong regular drug for fa ONE");
                    SendPuffTask task = new SendPuffTask(false, address, usageQueue, counter, deviceTimes[1], usageTime,
                            calendar != null ? calendar.getTime() : new Date(), -1.0, MainService::noOpAlarmCallback);
                    usageQueue.enqueue(task);
                }
            }
            db.close();
        }
    }

    /**
     * The package restriction limits delivery to receivers inside this app.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // Handles a read or changed characteristic: counter, history, timestamp or device type.
    private void handleCharacteristic(final String address, final String action, final BluetoothGattCharacteristic characteristic) {
        // Dispatches on the characteristic UUID. The slot is 0 only when the address matches
        // primaryAddress, and every other address, including one matching neither, is handled as
        // slot 1.
        MainApplication mainApplication = getMainApp();
        final Intent intent = new Intent(action);

        intent.setPackage(getPackageName());
        byte[] data = characteristic.getValue();
        int drugId;
        int device = 1;
        // With a null primaryAddress every callback is handled as the red slot.
        if (primaryAddress != null && address.matches(primaryAddress)) {
            device = 0;
        }

        if (DeviceDatabase.counterUuid.equals(characteristic.getUuid())) {
            for (String dev : gattConnections.keySet()) {
                Log.d("inhalotracker", "Device connected: " + dev);
            }

            // Counter values shorter than four bytes, or missing, are ignored without any
            // broadcast.
            if (data == null || data.length < 4) {
                return;
            }
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.BIG_ENDIAN);
            // Reads the first four bytes as a big-endian signed int; for example, bytes 00 00 00
            // 2A give 42. Any later bytes are ignored.
            int counter = bb.getInt();
            Log.d("inhalo", "Counter read" + counter);
            deviceCounters[device] = counter;
            // A change notification marks the history as stale for this slot, so the next history
            // read is requested again instead of parsed.
            if (action.equals("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED")) {
                historyNeeded[device] = false;
            }
            Intent counterIntent = new Intent("eu.soltavia.ACTION_COUNTER_CHANGED");

            // The extras carry the application's counterState field, not the counter just decoded.
            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication.counterState);
            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "counter");

            if (action.equals("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED")) {
                Log.d("inhalotracker", "Got shot from device with address: " + address);
                counterIntent.putExtra("eu.soltavia.bluetooth.le.CHANGED", true);
                // A change notification starts a ShotLookupTask on the shared thread pool with
                // changed set, in parallel with the handling below.
                ShotLookup shotLookup = new ShotLookup(this);
                ShotLookup.ShotLookupTask lookupTask = shotLookup.new ShotLookupTask();
                lookupTask.changed = true;
                lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }


            counterIntent.setPackage(getPackageName());
            counterIntent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication.counterState);
            sendBroadcast(counterIntent);
            SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                    Context.MODE_PRIVATE);

            SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);

            // Both devices' counter states are written to the per-user preferences on every
            // counter event, whichever device sent it.
            settings.edit().putLong("counterState", mainApplication.counterState).apply();
            settings.edit().putLong("counterStateRed", mainApplication.counterStateSecondary).apply();

            if (action.equals("eu.soltavia.bluetooth.le.ACTION_REGULAR_READ_CHARACTERISTIC")) {
                return;
            }

            // The && binds first: the branch runs for a change notification when a reminder
            // matches now, or for the regular-changed action. Each findReminderForTime call
            // reopens the database and may cancel reminders, so the repeated calls here are not
            // free of side effects.
            if (action.equals("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED") && findReminderForTime(new Date(), device) != null
                    || action.equals("eu.soltavia.bluetooth.le.ACTION_REGULAR_CHARACTERISTIC_CHANGED")) {
                Log.d("RegularDrug", "Regular Drug");
                Intent regularIntent = new Intent("eu.soltavia.bluetooth.le.ACTION_REGULAR_CHARACTERISTIC_CHANGED");
                regularIntent.setPackage(getPackageName());

                sendBroadcast(regularIntent);
                SharedPreferences appPrefs = getSharedPreferences("findairPrefs",
                        Context.MODE_PRIVATE);
                SharedPreferences userPrefs = getSharedPreferences(appPrefs.getString("userId", ""), Context.MODE_PRIVATE);
                // A drug id is taken only when the matching reminder is inactive. An active match
                // or no match gives -1, and the event falls through to the normal shot handling.
                if (findReminderForTime(new Date(), device) != null && findReminderForTime(new Date(), device).active == false) {
                    if (device == 0)
                        drugId = userPrefs.getInt("drug", -1);
                    else
                        drugId = userPrefs.getInt("drugRed", -1);
                } else {
                    drugId = -1;
                }
                if (drugId != -1) {
                    DatabaseMigrations db = new DatabaseMigrations();
                    List<ReminderDO> sortedReminders = db.findRemindersByDrugSorted(String.valueOf(drugId));
                    db.close();
                    // An empty reminder list for the drug ends the handling before any usage is
                    // queued.
                    if (sortedReminders.isEmpty()) {
                        return;
                    }
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    ReminderHolder holder = findReminderForTime(new Date(), device);
                    if (holder != null && holder.reminder != null) {
                        // The usage is queued with the slot's device time in both time positions
                        // and no calendar, against the reminder found for now.
                        usageQueue.enqueue(new RegularUsageTask(false, address, counter, deviceTimes[device], deviceTimes[device], usageQueue, null, holder.reminder));
                        long reminderMillis = Math.round(holder.reminder.getDate());
                        Calendar reminderCal = Calendar.getInstance();
                        Date reminderDate = new Date(reminderMillis);
                        reminderCal.setTime(reminderDate);
                        // When the holder is active, the three pending intents for the reminder
                        // are cancelled and an alarm clock is set for the same hour and minute
                        // tomorrow. For example, a reminder at 08:30 is moved to 08:30 on the next
                        // day.
                        if (holder.active) {
                            Calendar reminderCalCopy = Calendar.getInstance();
                            reminderCalCopy.set(Calendar.HOUR_OF_DAY, reminderCal.get(Calendar.HOUR_OF_DAY));
                            reminderCalCopy.set(Calendar.MINUTE, reminderCal.get(Calendar.MINUTE));
                            reminderCalCopy.set(Calendar.SECOND, 0);
                            reminderCalCopy.set(Calendar.MILLISECOND, 0);
                            // Adding one day to a calendar that holds the current date with the
                            // reminder's hour and minute gives tomorrow's occurrence, whatever
                            // date the reminder was first stored with.
                            reminderCalCopy.add(Calendar.DAY_OF_MONTH, 1);
                            am.cancel(getMainApp().getReminderBroadcastIntent(holder.reminder, Math.round(holder.reminder.getDate())));
                            am.cancel(getMainApp().getAlarmPendingIntent(holder.reminder, Math.round(holder.reminder.getDate())));
                            am.cancel(getMainApp().getReminderPendingIntent(holder.reminder, Math.round(holder.reminder.getDate())));
                            getMainApp().scheduleAlarmClock(holder.reminder, reminderCalCopy.getTimeInMillis());
                        }
                    }
                    return;
                }
            }

            Date currentTime = new Date();

            // Ignores counter events arriving within 100 ms of the last accepted one.
            if (lastHistoryCheckMillis != 0 && currentTime.getTime() - lastHistoryCheckMillis < 100) {
                return;
            }
            lastHistoryCheckMillis = currentTime.getTime();

            if (action.equals("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED")) {
                // Red-device shots go through saveRegularShot with the stored counter and device
                // time, and the normal shot path below is skipped.
                if (device == 1) {
                    saveRegularShot(deviceCounters[device], null, address, deviceTimes[device]);
                    return;
                }
                SharedPreferences appPrefs = getSharedPreferences("findairPrefs",
                        Context.MODE_PRIVATE);
                SharedPreferences userPrefs = getSharedPreferences(appPrefs.getString("userId", ""), Context.MODE_PRIVATE);
                // An unset drug falls back to 0 here, while the reminder code uses -1 to mean no
                // drug.
                drugId = userPrefs.getInt("drug", 0);


                Log.d("RegularDrug", "Normal drug");
                DatabaseMigrations db = new DatabaseMigrations();
                ShotLookupResult state = new ShotLookupResult();
                state.items = new ArrayList<>();
                // The newest record's control level is taken before the puff is queued, and the
                // task's completion compares it with the level after saving. When no record
                // existed, the comparison is skipped.
                ShotLookup.lookup(this, state, db, 1);
                boolean hasRecord = !state.items.isEmpty();
                int lastControlLevel = hasRecord ? state.items.get(0).record.controlLevel : 0;
                usageQueue.enqueue(new SendPuffTask(false, address, usageQueue, counter, deviceTimes[device], deviceTimes[device],
                        new Date(), drugId, () -> {
                            if (hasRecord) checkControlDrop(lastControlLevel);
                        }));
                db.close();
                // Starts the guardian check with the current time, then checks the remaining doses
                // using the application's counterState cast to int.
                syncTimestamps(new Date());

                // Runs on every accepted primary change notification, so the alerts for 1, 3, 7 or
                // 14 days left can repeat each time the rounded estimate hits one of those values.
                notifyDrugEnding((int) mainApplication.counterState);
            }


            intent.putExtra("eu.soltavia.bluetooth.le.EXTRA_DATA_LONG", mainApplication.counterState);
            intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "counter");
            sendBroadcast(intent);
        } else if (DeviceDatabase.historyUuid.equals(characteristic.getUuid())) {
            // Refreshing the Realm instance makes writes from other threads visible before the
            // stored puffs are counted and searched.
            DatabaseMigrations db = new DatabaseMigrations();
            db.realm.refresh();
            Log.d("inhalotracker", "Puffs in db: " + db.getAutoPuffs().size());
            Log.d("#inhalo", "lastShots");
            SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                    Context.MODE_PRIVATE);

            SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);
            // The sync time goes under the primary or secondary key when the address equals the
            // stored blue or red address. An address matching neither still reaches apply with
            // nothing written.
            String primaryKey = settings.getString("deviceAddressBlue", "");
            String secondaryKey = settings.getString("deviceAddressRed", "");
            long timestamp = System.currentTimeMillis();
            SharedPreferences.Editor editor = settings.edit();
            if (Objects.equals(address, primaryKey)) {
                editor.putLong("lastDeviceSyncPrimary", timestamp);
            } else if (Objects.equals(address, secondaryKey)) {
                editor.putLong("lastDeviceSyncSecondary", timestamp);
            }
            editor.apply();

            if (action.equals("eu.soltavia.bluetooth.le.ACTION_REGULAR_READ_CHARACTERISTIC")) {
                db.close();
                return;

            }

            if (action.equals("eu.soltavia.bluetooth.le.ACTION_REGULAR_CHARACTERISTIC_CHANGED")) {
                db.close();
                return;

            }


            // Only plain reads of the history are parsed. Change notifications on it skip straight
            // to the journal refresh broadcast.
            if (!action.equals("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED")) {
                intent.putExtra("eu.soltavia.bluetooth.le.CHAR_NAME", "history");
                sendBroadcast(intent);
                if (device == 0) {
                    drugId = settings.getInt("drug", 0);
                } else {
                    drugId = settings.getInt("drugRed", 0);
                }
                int deviceSlot;
                // The first history read after a counter change notification requests a new read,
                // sets the flag back and stops, so only the second read is parsed.
                if (historyNeeded[device] == false) {
                    Log.d("inhalotracker", "should not read history " + address);
                    readCharacteristic(address, DeviceDatabase.historyUuid);
                    historyNeeded[device] = true;
                    db.close();
                    return;
                }
                Log.d("inhalotracker", "history");
                deviceSlot = deviceTimes[device];
                int counter = deviceCounters[device];
                long counterState;
                if (device == 0)
                    counterState = mainApplication.counterState;
                else {
                    counterState = mainApplication.counterStateSecondary;
                }
                Date prev = new Date();
                // Requires a handled timestamp for this slot first, since lastReadTimes is null
                // until then.
                prev.setTime(lastReadTimes[device].getTime());
                int j = counter;
                // A zero or negative counter during the first sync means there is nothing to
                // import, so parsing stops.
                if (j <= 0) {
                    if (firstSyncPending[device]) {
                        db.close();
                        return;
                    }
                }
                // When more than a minute has passed since the timestamp read, the whole
                // minutes elapsed are added to deviceSlot once.
                if (new Date().getTime() - prev.getTime() > 60000) {
                    // For example, a history read 150 seconds after the timestamp read adds 2 to
                    // deviceSlot.
                    deviceSlot += (int) ((new Date().getTime() - prev.getTime()) / 60000);
                }
                // The history holds 127 big-endian time codes, newest first.
                for (int i = 0; i < 508 && data != null && i + 4 <= data.length; i += 4) {
                    Log.d("inhalotracker", "deviceCounterState: " + counter);
                    // Entry number i/4 stands for one puff counted down from the newest: the first
                    // entry is puff number counter, the next is counter - 1, and so on.
                    byte[] fourBytes = new byte[4];
                    System.arraycopy(data, i, fourBytes, 0, 4);
                    ByteBuffer bb = ByteBuffer.wrap(fourBytes);
                    bb.order(ByteOrder.BIG_ENDIAN);
                    int timeCode = bb.getInt();
                    // During the first sync an all-ones entry (-1) ends the parse at once, and
                    // neither the history-read nor the journal-refresh broadcast is sent.
                    if (timeCode == -1 && firstSyncPending[device]) {
                        Log.d("inhalotracker", "ff " + address);
                        db.close();
                        return;
                    }
                    // During the first sync, zero entries are skipped rather than treated as empty
                    // slots.
                    if (timeCode == 0 && firstSyncPending[device]) {
                        Log.d("inhalotracker", "0 " + address);
                        continue;
                    }
                    // Traced example: deviceSlot 5000, time code 4990, counter 12 and the third
                    // entry (i = 8) give an offset of 10 and puff number 10, dated 10 minutes ago.
                    // The duplicate search then uses the window from 14 to 6 minutes ago.
                    int sessionOffset = deviceSlot - timeCode;
                    int puffNumberInSession = counter - i / 4;
                    if (puffNumberInSession > 0 || firstSyncPending[device] == false) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, -sessionOffset);
                        Log.d("inhalotracker", address + " counter: " + puffNumberInSession + " time: " + cal.getTime());
                        Calendar firstSync = Calendar.getInstance();
                        firstSync.add(Calendar.MINUTE, -4 - sessionOffset);
                        Calendar lastSync = Calendar.getInstance();
                        lastSync.add(Calendar.MINUTE, 4 - sessionOffset);
                        Calendar puffTime = Calendar.getInstance();
                        puffTime.add(Calendar.MINUTE, -sessionOffset);
                        Calendar cutOff = Calendar.getInstance();
                        // Puffs computed to lie before this fixed cut-off are dropped. The cut-off
                        // keeps the current time of day because only month, year and day are set.
                        cutOff.set(Calendar.MONTH, 0);
                        cutOff.set(Calendar.YEAR, 2017);
                        cutOff.set(Calendar.DAY_OF_MONTH, 31);

                        if (puffTime.getTimeInMillis() >= cutOff.getTimeInMillis()) {
                            // A stored puff with the same address, counter state, time code and
                            // puff number inside the eight-minute window counts as already saved.
                            // Only an empty result queues a new usage.
                            RealmResults<PuffsDO> instance = db.findPuffsForCounter(
                                    firstSync.getTimeInMillis(), lastSync.getTimeInMillis(), address, counterState - i / 4, timeCode, puffNumberInSession);

                            Log.d("inhalotracker", "Size: " + instance.size());
                            if (instance.isEmpty() == false)
                                Log.d("inhalotracker", instance.get(0).getCounterState().toString());
                            if (instance.size() == 0) {
                                // With a matching reminder a regular usage is queued. Otherwise
                                // red shots go through saveRegularShot, and primary shots with no
                                // holder become plain puffs plus a guardian check. A non-null
                                // holder without a reminder queues nothing for the primary device.
                                ReminderHolder holder = findReminderForTime(puffTime.getTime(), device);
                                if (holder != null && holder.reminder != null) {
                                    usageQueue.enqueue(new RegularUsageTask(false, address, puffNumberInSession, deviceSlot, timeCode, usageQueue, puffTime, holder.reminder));
                                } else if (device == 1) {
                                    try {
                                        saveRegularShot(counter - i / 4, puffTime, address, timeCode);
                                    } catch (ArrayIndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                    }
                                } else if (holder == null) {
                                    usageQueue.enqueue(new SendPuffTask(false, address, usageQueue, puffNumberInSession, deviceSlot, timeCode,
                                            puffTime.getTime(), drugId, () -> noOpHistoryCallback()));
                                    syncTimestamps(puffTime.getTime());
                                }
                            }
                        }
                    }
                }


                // Tells the UI which slot's history was imported; drugActionType carries 0 or 1.
                Intent historyIntent = new Intent("eu.soltavia.ACTION_HISTORY_READ");
                historyIntent.setPackage(getPackageName());
                historyIntent.putExtra("drugActionType", device);
                sendBroadcast(historyIntent);
            }
            db.close();
            // Sent after every history value that is not returned early, including change
            // notifications that were not parsed.
            Intent refreshIntent = new Intent("eu.soltavia.ACTION_REFRESH_JOURNAL_HISTORY");
            refreshIntent.setPackage(getPackageName());

            sendBroadcast(refreshIntent);


        } else if (DeviceDatabase.timestampUuid.equals(characteristic.getUuid())) {

            if (data == null || data.length < 4) {
                return;
            }
            ByteBuffer bb;
            // A regular timestamp read only writes the device time when a sync date is pending. It
            // leaves deviceTimes, lastReadTimes and the pending date as they are.
            if (action.equals("eu.soltavia.bluetooth.le.ACTION_REGULAR_READ_CHARACTERISTIC")) {
                bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.BIG_ENDIAN);
                int timestamp = bb.getInt();
                if (pendingSyncTimes[device] != null) {
                    Iterator<UuidKey> iterator;
                    // The characteristic map is reached through the application's service
                    // reference, which means the application must already hold this service.
                    if (device == 0)
                        iterator = ((MainApplication) this.getApplicationContext()).getService().getBleManager().primaryCharacteristics.keySet().iterator();
                    else {
                        iterator = ((MainApplication) this.getApplicationContext()).getService().getBleManager().secondaryCharacteristics.keySet().iterator();
                    }
                    while (iterator.hasNext()) {
                        UuidKey uuidKey = iterator.next();
                        if (uuidKey.uuid.equals(DeviceDatabase.deviceTimeUuid)) {
                            // The value is the minutes since the pending date, modulo 60, plus 1,
                            // so it ranges from 1 to 60. For example, 5 minutes gives 6 and 75
                            // minutes gives 16. The device value plus this amount is written to
                            // the device time characteristic.
                            int diff = (int) (Math.abs(new Date().getTime() - pendingSyncTimes[device].getTime()) / 60000 % 60) + 1;

                            // Writes the device's own value plus diff as a UINT32 at offset 0 to
                            // the cached device-time characteristic of the matching slot.
                            if (device == 0) {
                                BluetoothGattCharacteristic deviceTimeCharacteristic = ((MainApplication) this.getApplicationContext()).getService().getBleManager().primaryCharacteristics.get(new UuidKey(uuidKey.uuid));
                                deviceTimeCharacteristic.setValue(timestamp + diff, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                                ((MainApplication) this.getApplicationContext()).getService().writeCharacteristic(primaryAddress, deviceTimeCharacteristic);
                            } else {
                                BluetoothGattCharacteristic deviceTimeCharacteristic = ((MainApplication) this.getApplicationContext()).getService().getBleManager().secondaryCharacteristics.get(new UuidKey(uuidKey.uuid));
                                deviceTimeCharacteristic.setValue(timestamp + diff, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                                ((MainApplication) this.getApplicationContext()).getService().writeCharacteristic(redAddress, deviceTimeCharacteristic);
                            }
                        }
                    }

                }
                return;
            }
            bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.BIG_ENDIAN);
            // A timestamp read or notification updates the slot's device time and records the
            // phone time of the read, which the history parser uses later.
            deviceTimes[device] = bb.getInt();
            lastReadTimes[device] = new Date();
            Log.d("inhalotracker", "actual time:" + deviceTimes[device]);

            // With a pending date, each timestamp value leads to a device-time write. For example,
            // a device value of 5000 and a date set 5 minutes ago write 5006.
            if (pendingSyncTimes[device] != null) {
                Iterator<UuidKey> iterator;
                if (device == 0)
                    iterator = ((MainApplication) this.getApplicationContext()).getService().getBleManager().primaryCharacteristics.keySet().iterator();
                else {
                    iterator = ((MainApplication) this.getApplicationContext()).getService().getBleManager().secondaryCharacteristics.keySet().iterator();
                }
                while (iterator.hasNext()) {
                    UuidKey uuidKey = iterator.next();
                    if (uuidKey.uuid.equals(DeviceDatabase.deviceTimeUuid)) {
                        int diff = (int) (Math.abs(new Date().getTime() - pendingSyncTimes[device].getTime()) / 60000 % 60) + 1;

                        if (device == 0) {
                            BluetoothGattCharacteristic deviceTimeCharacteristic = ((MainApplication) this.getApplicationContext()).getService().getBleManager().primaryCharacteristics.get(new UuidKey(uuidKey.uuid));
                            deviceTimeCharacteristic.setValue(deviceTimes[device] + diff, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                            ((MainApplication) this.getApplicationContext()).getService().writeCharacteristic(primaryAddress, deviceTimeCharacteristic);
                        } else {
                            BluetoothGattCharacteristic deviceTimeCharacteristic = ((MainApplication) this.getApplicationContext()).getService().getBleManager().secondaryCharacteristics.get(new UuidKey(uuidKey.uuid));
                            deviceTimeCharacteristic.setValue(deviceTimes[device] + diff, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                            ((MainApplication) this.getApplicationContext()).getService().writeCharacteristic(redAddress, deviceTimeCharacteristic);
                        }
                        // Cleared after the write, so one request leads to a single write even
                        // when later timestamp values arrive.
                        pendingSyncTimes[device] = null;
                    }
                }
            }


        } else if (DeviceDatabase.deviceTypeUuid.equals(characteristic.getUuid())) {
            IntentFilters.InhalerType deviceType = null;
            // The first byte selects the inhaler type: 0, 2, 3, 4 and 6 are mapped. Any other
            // byte, an empty value or a missing one broadcasts a null type.
            switch (data != null && data.length > 0 ? data[0] : -1) {
                case 2:
                    deviceType = IntentFilters.InhalerType.ELLIPTA;
                    break;
                case 3:
                    deviceType = IntentFilters.InhalerType.EASYHALER;
                    break;
                case 6:
                    deviceType = IntentFilters.InhalerType.DISKUS;
                    break;
                case 0:
                    deviceType = IntentFilters.InhalerType.PMDI;
                    break;
                case 4:
                    deviceType = IntentFilters.InhalerType.TURBUHALER;
                    break;


            }
            Intent counterIntent = new Intent("eu.soltavia.ACTION_DEVICE_TYPE_READ");

            counterIntent.setPackage(getPackageName());
            counterIntent.putExtra("eu.soltavia.deviceTypeExtra", deviceType);
            sendBroadcast(counterIntent);
        }
    }

    /**
     * Average daily use is the number of active puffs, taken as distinct by reminder, divided by
     * the whole days since the earliest of them. The estimate of days left is then (doses -
     * remain) / average, truncated to an int.
     */
    private void notifyDrugEnding(int remain) {
        DatabaseMigrations db = new DatabaseMigrations();
        RealmResults<PuffsDO> result = db.findActivePuffsDistinctByReminder().sort("_date", Sort.ASCENDING);
        Date activeDiscreetDate;
        if (result.size() != 0) {
            activeDiscreetDate = DateRangeUtils.startOfDay(new Date(result.get(0).getDate().longValue()));
        } else {
            activeDiscreetDate = DateRangeUtils.startOfDay(new Date());
        }
        Date currDate = DateRangeUtils.startOfDay(new Date());

        // The integer division keeps whole days only, so a first puff earlier today gives 0 days.
        float days = (int) ((currDate.getTime() - activeDiscreetDate.getTime()) / (24 * 60 * 60 * 1000));
        float avg;
        // With 0 days the average is 0, and the float division below gives infinity or NaN.
        // Casting those to int yields Integer.MAX_VALUE, Integer.MIN_VALUE or 0, none of which
        // matches an alert case.
        if (days == 0)
            avg = 0;
        else
            avg = result.size() / days;

        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);

        SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);

        int drugId = settings.getInt("drug", -1);

        if (drugId != -1) {

            double totalDosages;
            NewDrugDO selectedDrug = db.findNewDrugById(drugId);
            totalDosages = selectedDrug.getDoses();
            int daysLeft;

            // Worked example: 20 puffs over 10 days give an average of 2, and with 200 doses and
            // remain 186, (200 - 186) / 2 gives 7 and the seven-day alert.
            daysLeft = (int) ((totalDosages - remain) / avg);

            // Alerts fire only when the truncated estimate equals exactly 1, 3, 7 or 14.
            switch (daysLeft) {
                case 1:
                    BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(getString(R.string.attention_end_of_drug), String.format(getString(R.string.drug_ends_in_1_day), selectedDrug.getName()), null);
                    break;
                case 3:
                    BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(getString(R.string.attention_end_of_drug), String.format(getString(R.string.drug_ends_in_3_days), selectedDrug.getName()), null);
                    break;
                case 7:
                    BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(getString(R.string.attention_end_of_drug), String.format(getString(R.string.drug_ends_in_7_days), selectedDrug.getName()), null);
                    break;
                case 14:
                    BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(getString(R.string.attention_end_of_drug), String.format(getString(R.string.drug_ends_in_14_days), selectedDrug.getName()), null);
                    break;

            }


            // A separate alert fires when the drug's doses minus remain is zero or below.
            if (selectedDrug.getDoses() - remain <= 0) {
                BackgroundSync.getInstance((MainApplication) getApplication()).showAlert(getString(R.string.end_of_drug), String.format(getString(R.string.end_of_drug_in_app), selectedDrug.getName()), null);
            }
        }

        db.close();
    }

    // Resets both connection states to disconnected and closes the manager.
    public void resetConnections() {
        // Both slots are marked disconnected even when bleManager is still null and nothing has to
        // be closed.
        redState = BluetoothProfile.STATE_DISCONNECTED;
        primaryState = BluetoothProfile.STATE_DISCONNECTED;
        if (bleManager != null)
            bleManager.closeAllConnections();
    }

    // Connects the device if initialized and not already connected.
    public void connectDevice(BluetoothDevice device, boolean markConnecting, boolean isNew) {
        // markConnecting chooses the primary slot when true and the red slot when false.
        // refreshOnConnect is updated even when the connect itself is skipped.
        refreshOnConnect = isNew;
        int state = markConnecting ? primaryState : redState;

        // Nothing happens before initialize or when the chosen slot is already connected.
        if (initialized && state != BluetoothProfile.STATE_CONNECTED) {
            bleManager.connect(device, false, false, markConnecting);
            if (markConnecting) {
                primaryState = BluetoothProfile.STATE_CONNECTING;
            } else {
                redState = BluetoothProfile.STATE_CONNECTING;
            }
        }
    }

    /**
     * Returns the live array, so a caller's writes change the values the history parser uses.
     */
    public int[] getDeviceTimes() {
        return deviceTimes;
    }

    /**
     * Opens the database lazily. A BluetoothException is printed and null is returned, and the
     * next call tries again.
     */
    public DeviceDatabase getDatabase() {
        if (database == null) {
            try {
                database = DeviceDatabase.open(this);
            } catch (BluetoothException ex) {
                ex.printStackTrace();
            }
        }
        return database;
    }

    public int[] getDeviceCounters() {
        return deviceCounters;
    }

    /**
     * Creates the manager lazily. A BluetoothException is printed and null is returned, and the
     * next call tries again.
     */
    public BleConnectionManager getBleManager() {
        if (bleManager == null) {
            try {
                bleManager = BleConnectionManager.getInstance(this);
            } catch (BluetoothException ex) {
                ex.printStackTrace();
            }
        }
        return bleManager;
    }

    // Connects a single device after the premium check unless it is already connected.
    public void connectRegular(String deviceAddress) throws BluetoothException {
        // Requires initialize to have run and bluetoothState to be 1. The primary address is
        // tested first, so an address equal to both goes to the primary slot, and a slot that is
        // already connected is left alone.
        Log.d("inhalotracker", "connectRegular BTstate: " + bleManager.bluetoothState + " mConnectionStatePrimary state:" + primaryState);

        if (initialized && bleManager.bluetoothState == 1) {
            // The premium check may run asynchronously, so the slot is marked connecting only
            // later, in the callback.
            if (primaryAddress != null && deviceAddress.matches(primaryAddress) && primaryState != BluetoothProfile.STATE_CONNECTED) {
                checkPremiumThen(premiumOk -> requestPrimaryConnection(deviceAddress, premiumOk));
            } else if (redAddress != null && deviceAddress.matches(redAddress) && redState != BluetoothProfile.STATE_CONNECTED) {
                checkPremiumThen(premiumOk2 -> requestRedConnection(deviceAddress, premiumOk2));
            }
        }
    }

    // Connects both devices after the premium check.
    public void autoConnectBoth(String address) {
        // Before initialize the call is ignored. After it, the premium check and location check
        // decide whether connectTwoDevices runs.
        if (initialized) {
            checkPremiumThen(premiumOk -> connectBothWithLocation(address, premiumOk));
        }
    }

    // Disconnects a device on request so that no retry follows, and clears its queued commands.
    public void markDeviceDisconnected(String address) {
        // Red is tested first. The flag is set before the link is closed so that the disconnect
        // callback that follows skips the retry ladder.
        if (redAddress != null && address.matches(redAddress)) {
            redRetriesLeft = defaultRetryCount;
            redDisconnectRequested = true;
            redState = BluetoothProfile.STATE_DISCONNECTED;
        } else if (primaryAddress != null && address.matches(primaryAddress)) {
            primaryDisconnectRequested = true;
            primaryRetriesLeft = defaultRetryCount;
            primaryState = BluetoothProfile.STATE_DISCONNECTED;
        }
        // A ConcurrentModificationException while clearing swaps in a new command queue, which
        // drops the queued commands of both devices.
        bleManager.disconnectAddress(address);
        try {
            gattCommandQueue.clearCommands(address);
        } catch (ConcurrentModificationException e) {
            gattCommandQueue = new GattCommandQueue(getApplicationContext());
        }
    }

    // Loads the device addresses, registers the listeners and starts connecting.
    public void initialize() throws BluetoothException {
        Log.d("inhalotracker", "initialize");
        // Each call creates new connection, command and usage containers, so running it again
        // discards anything still queued.
        gattConnections = new HashMap<>();
        gattCommandQueue = new GattCommandQueue(this.getApplicationContext());
        usageQueue = new UsageQueue(this.getApplicationContext());
        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);

        SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        bleManager = BleConnectionManager.getInstance(MainService.this);

        String userId = finairPrefs.getString("userId", "");

        // Address priority from lowest to highest: app-wide "deviceAddress", app-wide
        // "deviceAddressNew", per-user "deviceAddressNew", per-user "deviceAddressBlue". A
        // per-user key that is missing gets the current value written into it.
        if (finairPrefs.getString("deviceAddress", null) != null) {
            primaryAddress = finairPrefs.getString("deviceAddress", null);
        } else {
            primaryAddress = finairPrefs.getString("deviceAddressNew", null);
        }
        // Writing null through putString removes the key in SharedPreferences, so a null address
        // leaves the per-user key absent.
        if (settings.getString("deviceAddressNew", null) != null) {
            primaryAddress = settings.getString("deviceAddressNew", null);
        } else {
            settings.edit().putString("deviceAddressNew", primaryAddress).apply();
        }
        if (settings.getString("deviceAddressBlue", null) != null) {
            primaryAddress = settings.getString("deviceAddressBlue", null);
        } else {
            settings.edit().putString("deviceAddressBlue", primaryAddress).apply();
        }

        // App-wide "deviceAddressBlue" is used only when every other source gave null, and it is
        // then copied to the per-user preferences.
        if (primaryAddress == null) {
            if (finairPrefs.getString("deviceAddressBlue", null) != null) {
                primaryAddress = finairPrefs.getString("deviceAddressBlue", null);
                settings.edit().putString("deviceAddressBlue", primaryAddress).apply();
            }
        }
        // The red address comes from the per-user preferences first and then from the app-wide
        // ones, and an app-wide value is copied into the per-user file.
        redAddress = settings.getString("deviceAddressRed", null);
        if (redAddress == null) {
            redAddress = finairPrefs.getString("deviceAddressRed", null);
            if (redAddress != null) {
                settings.edit().putString("deviceAddressRed", redAddress).apply();
            }
        }

        // The disconnect listener receives every connection-state change, not just disconnects,
        // and passes it on with the app-wide preferences captured here.
        bleManager.setDisconnectListener((deviceAddress, connectState, status) -> MainService.this.onConnectionStateChanged(finairPrefs, deviceAddress, connectState, status));
        // Notifications arrive as the changed action and reads as the read action.
        // handleCharacteristic uses the action to choose between parsing, re-requesting and
        // skipping.
        bleManager.setDataListener(new GattCharacteristicCallback() {
            @Override
            public void onCharacteristicChanged(String deviceaddress, BluetoothGattCharacteristic characteristic) {
                handleCharacteristic(deviceaddress, "eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED", characteristic);
            }

            @Override
            public void onCharacteristicRead(String deviceaddress, BluetoothGattCharacteristic characteristic) {
                handleCharacteristic(deviceaddress, "eu.soltavia.bluetooth.le.ACTION_READ_CHARACTERISTIC", characteristic);
            }
        });
        bleManager.setKeepAliveSender(() -> MainService.this.broadcastDeviceType());
        // Set before the state listener and the first connect, because the connect methods return
        // early while it is false.
        initialized = true;
        bleManager.stateListener = (state -> MainService.this.onConnectionModeChanged(finairPrefs, state));
        // Both devices connect together when both addresses are set and neither slot is connected.
        // Otherwise the primary device connects, or the red one if only it remains.
        if (primaryState != BluetoothProfile.STATE_CONNECTED && primaryAddress != null && userId != null && redState != BluetoothProfile.STATE_CONNECTED && redAddress != null)
            MainService.this.autoConnectBoth(primaryAddress);
        else if (primaryState != BluetoothProfile.STATE_CONNECTED && primaryAddress != null && userId != null)
            MainService.this.connectRegular(primaryAddress);
        else if (redState != BluetoothProfile.STATE_CONNECTED && redAddress != null && userId != null)
            MainService.this.connectRegular(redAddress);
    }

    /**
     * Finds the reminder a usage at the given time belongs to, for the drug stored for the slot.
     * It returns null when no drug id is stored or no reminder falls within the hour. Reminders it
     * considers fulfilled are cancelled as a side effect.
     */
    ReminderHolder findReminderForTime(Date time, int device) {
        DatabaseMigrations db = new DatabaseMigrations();
        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);
        SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);
        int drugId;
        // Slot 0 uses the "drug" preference and slot 1 uses "drugRed". -1 means no drug is set.
        if (device == 0)
            drugId = settings.getInt("drug", -1);
        else {
            drugId = settings.getInt("drugRed", -1);
        }
        if (drugId != -1) {
            ReminderHolder holder = null;
            List<ReminderDO> reminders = db.findRemindersByDrugSorted(String.valueOf(drugId));
            Calendar today = Calendar.getInstance();
            // Reminders are checked in the order the query returns them, and the first one that is
            // not fulfilled ends the search.
            for (ReminderDO reminder : reminders) {
                Calendar reminderCal = Calendar.getInstance();
                long reminderMillis = Math.round(reminder.getDate());

                Date date = new Date(reminderMillis);

                reminderCal.setTime(date);
                // The reminder's time of day is placed on today's date, not on the date of the
                // given time, while the puff count below uses the given time's day.
                reminderCal.set(Calendar.YEAR, today.get(Calendar.YEAR));
                reminderCal.set(Calendar.MONTH, today.get(Calendar.MONTH));
                reminderCal.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
                long diff = Math.abs(time.getTime() - reminderCal.getTime().getTime());
                // For the red slot the distance is forced to 0, so every reminder of the red drug
                // passes the one-hour test.
                if (device != 0) {
                    diff = 0;
                }
                // Only reminders within an hour either side of the time are considered; for
                // example, a reminder at 08:00 matches usages from 07:00 to 09:00.
                if (diff < 60 * 60 * 1000) {
                    if (holder == null) {
                        holder = new ReminderHolder();
                    }
                    // Counts the puffs already stored against this reminder between the start and
                    // end of the given time's day.
                    List<PuffsDO> puffs = db.findPuffsByReminderInRange(reminder.getReminderId(), DateRangeUtils.startOfDay(time).getTime(), DateRangeUtils.endOfDay(time).getTime());
                    // Dosage is a double, compared against the puff count. For example, a dosage
                    // of 2 with no puffs gives 0 < 1, so the reminder is returned inactive and
                    // left scheduled.
                    if (puffs.size() < reminder.getDosage() - 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                        Date resultDate = new Date(Math.round(reminder.getDate()));
                        String due = sdf.format(resultDate);
                        Log.d("AlarmsAdding", String.format("Not added, Usages size: %d, dosages: %f , reminder time %s",
                                puffs.size(), reminder.getDosage(), due));
                        holder.reminder = reminder;
                        holder.active = false;
                        break;
                    }
                    // One puff short of the dosage, for example 1 puff for a dosage of 2, returns
                    // the reminder inactive and cancels it, since the current usage completes it.
                    if (puffs.size() == reminder.getDosage() - 1) {
                        holder.reminder = reminder;
                        holder.active = false;

                        getMainApp().cancelReminder(reminder);
                        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                        Date resultDate = new Date(Math.round(reminder.getDate()));
                        String due = sdf.format(resultDate);

                        Log.d("AlarmsAdding", String.format("Added, Usages size: %d, dosages: %f , reminder time %s",
                                puffs.size(), reminder.getDosage(), due));

                        break;
                    } else {
                        // More puffs than the dosage minus one cancel the reminder and keep
                        // searching. A holder without a reminder is marked active and is returned
                        // with a null reminder when no later match fills it.
                        if (holder.reminder == null) {
                            holder.active = true;
                        }
                        getMainApp().cancelReminder(reminder);
                        SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                        Date resultDate = new Date(Math.round(reminder.getDate()));
                        String due = sdf.format(resultDate);

                        Log.d("AlarmsAdding", String.format("Post Added, Usages size: %d, dosages: %f , reminder time %s",
                                puffs.size(), reminder.getDosage(), due));

                    }
                }
            }
            db.close();
            // The database opened at the start is closed on both return paths.
            return holder;
        }
        db.close();
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return this.binder;
    }

    public void readCharacteristic(String deviceAddress, UUID characteristicUuid) {
        bleManager.readCharacteristic(deviceAddress, characteristicUuid);
    }

    /**
     * Requests a history read and flags it for parsing; isPrimary true maps to slot 0 and false to
     * slot 1.
     */
    public void readRegularCharacteristic(String deviceAddress, boolean isPrimary) {
        readCharacteristic(deviceAddress, DeviceDatabase.historyUuid);
        historyNeeded[1 - (isPrimary ? 1 : 0)] = true;
    }

    // Fetches premium and notifies the guardian when due.
    public void syncTimestamps(Date timestamp) {
        // The premium fetch may complete asynchronously, and the guardian check runs in its
        // callback.
        PremiumManager premiumManager = PremiumManager.getInstance(this);

        premiumManager.fetchPremium((premium, e) -> sendTimestampIfDue(timestamp, premiumManager, premium, e));

    }

    public void startTimestampThread() {
        // Every call starts a new handler thread. Each thread quits once data collection reports
        // completion.
        HandlerThread timestampThread = new HandlerThread("sendTimestampsThread");

        timestampThread.start();
        (new Handler(timestampThread.getLooper())).post(() -> sendTimestampsAndQuit(timestampThread));
    }

    public void onRedTimestampRequested(String address, Date date) {
        // Stores the date and reads the timestamp at once when connected. Otherwise the date waits
        // for the next timestamp read, such as the one made on connect.
        pendingSyncTimes[1] = date;
        if (redState == BluetoothProfile.STATE_CONNECTED) {
            readCharacteristic(address, DeviceDatabase.timestampUuid);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "properlyClosed" is set false on creation and true in onDestroy or on the stop action,
        // so it stays false when the process ends without either.
        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);

        SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);

        settings.edit().putBoolean("properlyClosed", false).apply();
    }

    @Override
    public void onDestroy() {
        Log.d("#test", "Service onDestroy");
        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);

        SharedPreferences settings = getSharedPreferences(finairPrefs.getString("userId", ""), Context.MODE_PRIVATE);

        settings.edit().putBoolean("properlyClosed", true).apply();
        // The RSSI timers are static, so stopping them here also stops polling started through any
        // other instance.
        stopPrimaryRssi();
        stopRedRssi();
        // A null database is skipped, so bleManager.close2 still runs.
        try {
            if (database != null) database.close();
            bleManager.closeAllConnections();
        } catch (NullPointerException e) {
            // the managers may not have been created yet
        }
        super.onDestroy();
    }

    // Starts the service in the foreground, or stops it on the "stopForeground" action.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These locals take the addresses from Prefs and hide the fields of the same names within
        // this method.
        String primaryAddress = Prefs.getBlueDeviceAddress(this);
        String redAddress = Prefs.getRedDeviceAddress(this);
        Bundle params = new Bundle();
        params.putString("primary_device_address", primaryAddress);
        params.putString("secondary_device_address", redAddress);
        params.putString("phone_manufacturer_and_model", Build.MANUFACTURER + " " + Build.MODEL);
        params.putString("context", "MainService.onStartCommand");
        // Logs an analytics event with both device addresses and the phone maker and model on
        // every start command.
        FirebaseAnalytics.getInstance(this).logEvent("starting_main_service", params);

        Intent splashIntent = new Intent(this, SplashActivity.class);
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is passed only from Android M on, where the flag exists.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, splashIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Swiping the notification away opens the Alarm activity. CANCEL_CURRENT replaces any
        // earlier pending intent with request code 6.
        PendingIntent pendingIntentAlarmActivity = PendingIntent.getActivity(this, 6, new Intent(this, Alarm.class), ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "FindAirForegroundSServicesNotificationChannelId").setDeleteIntent(pendingIntentAlarmActivity).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN).setSmallIcon(R.drawable.ic_notification_icon).setContentIntent(contentIntent);
        // The stop action marks a proper close, leaves the foreground, stops the service for this
        // start id and asks the system not to restart it.
        if (intent != null && intent.getAction() != null && intent.getAction().matches("stopForeground")) {
            getSharedPreferences(getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).getString("userId", ""), Context.MODE_PRIVATE).edit().putBoolean("properlyClosed", true).apply();
            stopForeground(true);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }

        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();
        this.notification = new ForegroundNotification(notification);
        // From Android Q on, the foreground service is declared as a connected-device service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(5, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(5, notification);
        }

        getMainApp();
        // When both addresses read as empty strings the system is asked not to restart the
        // service. Otherwise START_STICKY asks for a restart after the process is killed.
        if (Objects.equals(primaryAddress, "") && Objects.equals(redAddress, "")) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Arms a one-shot wake-up alarm one second later that starts the service again through
        // createRestartIntent after the app's task is removed.
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000,
                createRestartIntent());
    }

    public int getPrimaryRetriesLeft() {
        return primaryRetriesLeft;
    }

    public int getRedRetriesLeft() {
        return redRetriesLeft;
    }

    /**
     * The AsyncTask runs initialize off the main thread, and a BluetoothException is only printed.
     */
    public void startInitialize() {
        new InitializeTask().execute();
    }

    public void onPrimaryTimestampRequested(Date date) {
        // Primary twin of onRedTimestampRequested, reading from primaryAddress instead of a
        // passed-in address.
        pendingSyncTimes[0] = date;
        if (primaryState == BluetoothProfile.STATE_CONNECTED) {
            readCharacteristic(primaryAddress, DeviceDatabase.timestampUuid);
        }
    }

    public void setPrimaryRetriesLeft(int i) {
        this.primaryRetriesLeft = i;
    }

    public void setRedRetriesLeft(int i) {
        this.redRetriesLeft = i;
    }

    /**
     * Polls the RSSI once a second after a one-second delay. The primary device reads through the
     * manager's gattAlt handle, and results reach the listener set on the manager.
     */
    public void startPrimaryRssi(IndexChangeListener stateChangeListener) {
        bleManager.setRssiListenerPrimary(stateChangeListener);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick rereads the address and handle, so polling skips quietly while either
                // is null.
                if (primaryAddress != null && getBleManager().gattAlt != null) {
                    getBleManager().gattAlt.readRemoteRssi();
                }
            }
        };
        // A cancelled Timer cannot be scheduled again, so the old one is cancelled and a new Timer
        // is created for each start.
        stopPrimaryRssi();
        primaryRssiTimer = new Timer();
        primaryRssiTimer.schedule(timerTask, 1000, 1000);
    }

    public void startRedRssi(IndexChangeListener stateChangeListener) {
        this.bleManager.setRssiListenerSecondary(stateChangeListener);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The red device reads through the manager's gatt handle.
                if (redAddress != null && getBleManager().gatt != null) {
                    getBleManager().gatt.readRemoteRssi();
                }
            }
        };
        stopRedRssi();
        redRssiTimer = new Timer();
        redRssiTimer.schedule(timerTask, 1000, 1000);
    }

    public void stopPrimaryRssi() {
        // The field keeps the cancelled timer. Calling cancel again has no effect.
        if (primaryRssiTimer != null) {
            primaryRssiTimer.cancel();
        }
    }

    public void stopRedRssi() {
        if (redRssiTimer != null) {
            redRssiTimer.cancel();
        }
    }

    public void writeCharacteristic(String blueDeviceAddress, BluetoothGattCharacteristic characteristic) {
        bleManager.writeCharacteristic(blueDeviceAddress, characteristic);
    }

    /**
     * The selector, 0 for primary and 1 for red, is passed through to the manager together with
     * the characteristic UUID.
     */
    public void enableNotification(String blueDeviceAddress, int selector, UUID uuid) {
        bleManager.enableNotifications(blueDeviceAddress, selector, uuid);
    }

    /**
     * Decides premium for the connect paths and reports through onResult, which may run later on
     * another thread.
     */
    void checkPremiumThen(CompletionListener onResult) {
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        SharedPreferences finairPrefs = getSharedPreferences("findairPrefs",
                Context.MODE_PRIVATE);

        String deviceAddress = finairPrefs
                .getString("deviceAddress", null);
        // A stored app-wide "deviceAddress" is checked as a license code first. Without one, only
        // the general premium state decides.
        if (deviceAddress != null) {
            premiumManager.verifyLicense(deviceAddress, (p, e2) -> checkLicensedDevice(deviceAddress, finairPrefs, onResult, premiumManager, p, e2));
        } else {
            premiumManager.fetchPremium((p, e3) -> checkPremiumAvailable(onResult, p, e3));
        }
    }

    /**
     * Gives bound clients in the same process direct access to this service instance.
     */
    public class LocalBinder
            extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Runs initialize on the AsyncTask's background thread, so callers must not assume the fields
     * it sets are ready when startInitialize returns.
     */
    public class InitializeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                MainService.this.initialize();
            } catch (BluetoothException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
