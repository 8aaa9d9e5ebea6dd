/*
 * Holds the shared IntentFilter constants for app broadcasts, each matching exactly one action:
 * Bluetooth LE connection and characteristic events, inhaler loss, database, journal, alarm and
 * bottle changes. It also holds enums for inhaler colour, inhaler type and user role. A receiver
 * registered with one of these filters only matches an intent whose action string is exactly the
 * same, so senders must use identical strings. The colour and type enums each build a
 * label-to-constant map once at class load, and fromLabel looks labels up in it.
 */
package eu.soltavia.utils;

import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

public class IntentFilters {

    /**
     * IntentFilter is mutable. Adding an action to one of these shared instances changes it for
     * every later registration that uses it.
     */
    public final static IntentFilter characteristicReadFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_READ_CHARACTERISTIC");
    public final static IntentFilter inhalerLostFilter = new IntentFilter("eu.soltavia.ACTION_INHALER_LOST");
    public final static IntentFilter inhalerLostRedFilter = new IntentFilter("eu.soltavia.ACTION_INHALER_LOST_RED");
    public final static IntentFilter gattConnectedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED");
    public final static IntentFilter gattDisconnectedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED");
    public final static IntentFilter gattConnectingFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING");
    /**
     * The blue and red variants carry the colour in the action. A receiver registered only for the
     * plain connected, disconnected or connecting action does not receive them.
     */
    public final static IntentFilter gattConnectedBlueFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_BLUE");
    public final static IntentFilter gattDisconnectedBlueFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_BLUE");
    public final static IntentFilter gattConnectingBlueFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_BLUE");
    public final static IntentFilter gattConnectedRedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED_RED");
    public final static IntentFilter gattDisconnectedRedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_RED");
    public final static IntentFilter gattConnectingRedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTING_RED");
    public final static IntentFilter gattFoundDeviceFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_GATT_FOUND_DEVICE");
    public final static IntentFilter characteristicChangedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED");
    public final static IntentFilter regularCharacteristicChangedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_REGULAR_CHARACTERISTIC_CHANGED");
    public final static IntentFilter databaseSavedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
    public final static IntentFilter counterChangedFilter = new IntentFilter("eu.soltavia.ACTION_COUNTER_CHANGED");
    public final static IntentFilter deviceTypeReadFilter = new IntentFilter("eu.soltavia.ACTION_DEVICE_TYPE_READ");
    public final static IntentFilter connectionStateChangedFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_CONNECTION_STATE_CHANGED");
    public final static IntentFilter servicesDiscoveredFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_SERVICES_DISCOVERED");
    /**
     * The action ends in DESCRIPTORS_WRITED, and senders must use that exact spelling for this
     * filter to match.
     */
    public final static IntentFilter descriptorsWrittenFilter = new IntentFilter("eu.soltavia.bluetooth.le.ACTION_DESCRIPTORS_WRITED");
    public final static IntentFilter manualAddFilter = new IntentFilter("eu.soltavia.ACTION_MANUAL_ADD");
    public final static IntentFilter refreshJournalHistoryFilter = new IntentFilter("eu.soltavia.ACTION_REFRESH_JOURNAL_HISTORY");
    /**
     * This is the platform's connectivity-change action rather than an app-specific one.
     */
    public final static IntentFilter connectivityChangeFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    public final static IntentFilter alarmFilter = new IntentFilter("eu.soltavia.ALARM");
    public final static IntentFilter changeBottleFilter = new IntentFilter("eu.soltavia.premium.ACTION_CHANGE_BOTTLE");
    /**
     * This filter and noteReceiverFilter use action strings without the eu.soltavia prefix.
     */
    public final static IntentFilter newControlViewFilter = new IntentFilter("newControlViewIntent");
    public final static IntentFilter historyReadFilter = new IntentFilter("eu.soltavia.ACTION_HISTORY_READ");
    public final static IntentFilter noteReceiverFilter = new IntentFilter("noteReceiver");

    public enum InhalerColor {
        BLUE("BLUE"),
        RED("RED"),
        GREY("GREY");

        /**
         * Every label equals its constant's name. fromLabel(x) therefore matches valueOf(x),
         * except that it returns null instead of throwing for an unknown label.
         */
        public final String label;

        /**
         * The map is filled in the static block after all constants exist. The constructor cannot
         * touch the map, because the map is still null while the constants are being built.
         */
        private static final Map<String, InhalerColor> labelMap = new HashMap<>();
        static {
            for (InhalerColor inhalerColor : values()) {
                labelMap.put(inhalerColor.label, inhalerColor);
            }
        }

        InhalerColor(String label) {
            this.label = label;
        }

        /**
         * Returns null for any label not in the map, including a null label or one that differs
         * only in letter case.
         */
        public static InhalerColor fromLabel(String label) {
            return labelMap.get(label);
        }
    }
    public enum InhalerType {
        PMDI("PMDI"),
        ELLIPTA("ELLIPTA"),
        TURBUHALER("TURBUHALER"),
        EASYHALER("EASYHALER"),
        DISKUS("DISKUS");

        public final String label;

        /**
         * Built the same way as the colour map; each type's label equals its name.
         */
        private static final Map<String, InhalerType> labelMap = new HashMap<>();
        static {
            for (InhalerType inhalerType : values()) {
                labelMap.put(inhalerType.label, inhalerType);
            }
        }

        InhalerType(String label) {
            this.label = label;
        }

        /**
         * Returns null for unknown, null or differently-cased labels.
         */
        public static InhalerType fromLabel(String label) {
            return labelMap.get(label);
        }
    }

    /**
     * Has no labels or lookup map, so it is resolved only through the standard valueOf.
     */
    public enum UserRole {
        PRIMARY,
        SECONDARY
    }
}
