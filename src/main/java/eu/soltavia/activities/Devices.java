/*
 * Lists nearby Bluetooth LE devices found by the application's shared scanner and connects to the
 * one the user taps. Scanning starts on create unless the shared manager reports connection state
 * 2, in which case it disconnects first. It pauses with the activity and restarts on resume or
 * after a disconnect broadcast. A tap stops scanning, connects, stores the device's address and
 * name in preferences, and opens a dialog. The single gattReceiver appends GATT broadcasts to that
 * dialog's log, which the user can send as an error report.
 */
package eu.soltavia.activities;

import android.app.ListActivity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobile.AWSMobileClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.api.APICalls;
import eu.soltavia.bluetooth.BleScanner;
import eu.soltavia.utils.BroadcastActions;

import java.util.ArrayList;

public class Devices extends ListActivity
{
    private DeviceListAdapter deviceAdapter;
    private Handler handler;
    private FirebaseAnalytics analytics;

    /**
     * Stays null until a device is tapped. gattReceiver only writes to the log while this dialog
     * is showing.
     */
    AlertDialog connectionDialog;
    /**
     * Set in onPause and cleared in onResume. gattReceiver reads it to decide whether a disconnect
     * restarts scanning now or waits.
     */
    private boolean paused;
    private boolean scanOnResume;
    /**
     * Holds the dialog's accumulated text. Each broadcast replaces it with a new concatenated
     * copy, and the Send button submits its plain string.
     */
    SpannableString log;
    TextView logView;

    public Devices() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);

        this.handler = new Handler();
        analytics = FirebaseAnalytics.getInstance(this);

        // The same receiver is registered with several filters, here and again on each item tap.
        // onBackPressed and onDestroy each unregister it once.
        registerReceiver(this.gattReceiver, BroadcastActions.gattUpdateFilter);
        registerReceiver(this.gattReceiver, BroadcastActions.gattStateFilter);

        // Here the code disconnects instead of scanning. A later disconnect broadcast, when it
        // reaches gattReceiver, starts the scan.
        if ( ((MainApplication) getApplication()).getBleManager().connectionState == 2){
            ((MainApplication) getApplication()).getBleManager().disconnect();
        } else {
            startScan(true);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        unregisterReceiver(this.gattReceiver);
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(this.gattReceiver);
        } catch (IllegalArgumentException ignored) {
            // Already unregistered in onBackPressed.
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // onPause clears the list, so each resume starts from an empty adapter that scan callbacks
        // fill again.
        this.deviceAdapter = new DeviceListAdapter();
        setListAdapter(this.deviceAdapter);
        paused = false;
        // scanOnResume is only set when a disconnect arrives while paused, so scanning resumes
        // exactly once for it.
        if (scanOnResume) {
            scanOnResume = false;
            startScan(true);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request and result pair closes the activity. Every other result goes to the
        // default handling.
        if ((requestCode == 1) && (resultCode == 0)) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onPause() {
        super.onPause();
        paused = true;

        // Scanning is stopped before the list is cleared, so that found devices are not re-added
        // while the activity is in the background.
        startScan(false);
        this.deviceAdapter.clear();
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
        Bundle bundle = new Bundle();
        analytics.logEvent("DeviceClicked", bundle);

        BluetoothDevice device = this.deviceAdapter.getDevice(position);
        if (device == null) {
            return;
        }
        // Scanning is stopped both through startScan and by calling the scanner directly, before
        // the connection is started.
        startScan(false);
        ((MainApplication) getApplication()).getBleManager().getScanner().scan(null, false, null);
        ((MainApplication) getApplication()).getBleManager().connect(device);

        //Save the selected device mac address into preferences
        SharedPreferences.Editor editor = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE).edit();
        // The address and name are written to the shared preferences file, where later code can
        // read them after this activity closes.
        editor.putString("deviceAddressNew", device.getAddress());
        editor.putString("deviceName", device.getName());
        editor.apply();

        //Show connection log dialog
        registerReceiver(this.gattReceiver, BroadcastActions.deviceConnectedFilter);
        registerReceiver(this.gattReceiver, BroadcastActions.connectionStateFilter);
        registerReceiver(this.gattReceiver, BroadcastActions.servicesDiscoveredFilter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        logView = new TextView(this);
        log = new SpannableString("Connecting... \n");
        logView.setText(log);
        builder.setView(logView);
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String sub;

                final MainApplication app = (MainApplication)Devices.this.getApplication();

                //user is logged in
                if(AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID() != null){
                    sub = AWSMobileClient.defaultMobileClient().getIdentityManager().getCachedUserID();
                } else {
                    //get user id from prefs
                    sub = app.getSharedPreferences("findairPrefs",Context.MODE_PRIVATE).getString("userId", null);
                }

                APICalls apiCalls = new APICalls();

                // The report sends the user name, the chosen ID and the current log text. A
                // confirmation dialog appears only when the callback reports success, and a
                // failure shows nothing.
                apiCalls.error(AWSMobileClient.defaultMobileClient().getIdentityManager().getUserName(), sub, log.toString(), new APICalls.OnComplete() {
                    @Override
                    public void onComplete(boolean res) {
                        if(res) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Devices.this);
                            builder.setTitle(R.string.report_sended);

                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Confirming the report stops scanning and then leaves the
                                    // activity through onBackPressed, which also unregisters the
                                    // receiver.
                                    app.getBleManager().getScanner().scan(null, false, null);
                                    onBackPressed();
                                }
                            });
                            connectionDialog = builder.show();
                        }
                    }
                });

            }
        });
        // A null listener means Cancel only dismisses the dialog. The connection that was started
        // stays up.
        builder.setNegativeButton(getString(android.R.string.cancel), null);

        connectionDialog = builder.show();
    }

    /**
     * Passing true starts a scan with a callback, and false stops it. The call is posted to the UI
     * thread, so it can be made from receiver or lifecycle code.
     */
    private void startScan(final boolean enable) {
        final MainApplication app = (MainApplication) getApplication();
        runOnUiThread(new Runnable()
        {
            public void run() {
                app.getBleManager().getScanner().scan(null, enable, new BleScanner.ScanCallback()
                {
                    public void onDeviceFound(final BluetoothDevice device, int rssi) {
                        // Scanner callbacks are moved to the UI thread, because the adapter list
                        // and notifyDataSetChanged must only be touched there.
                        Devices.this.runOnUiThread(new Runnable()
                        {
                            public void run() {
                                Devices.this.deviceAdapter.addDevice(device);
                                Devices.this.deviceAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
    }

    private BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent) {
            //Device is disconnected
            if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                if (paused) {
                    scanOnResume = true;
                } else {
                    startScan(true);
                }
            }

            // Progress broadcasts that arrive with no dialog showing are dropped. Only the
            // disconnect branch above acts in that case.
            if (connectionDialog != null && connectionDialog.isShowing()) {
                if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED")) {
                    SpannableString text = new SpannableString("CONNECTED");
                    log = SpannableString.valueOf(TextUtils.concat(log, text));
                    logView.setText(log);
                }

                if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_CONNECTION_STATE_CHANGED")) {
                    // Bundle.getInt returns 0 for a missing key. For example, status 0 and code 2
                    // append "connection state changed status:0 code:2 \n".
                    SpannableString text = new SpannableString(String.format("connection state changed status:%1$d code:%2$d \n",
                            intent.getExtras().getInt("status"),
                            intent.getExtras().getInt("code")));
                    log = SpannableString.valueOf(TextUtils.concat(log, text));
                    logView.setText(log);
                }

                if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_SERVICES_DISCOVERED")) {
                    SpannableString text = new SpannableString(String.format("services discovered code:%1$d \n",
                            intent.getExtras().getInt("code")));
                    log = SpannableString.valueOf(TextUtils.concat(log, text));
                    logView.setText(log);
                }

                if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_DESCRIPTORS_WRITED")) {
                    SpannableString text = new SpannableString(String.format("descriptions writed code:%1$d \n",
                            intent.getExtras().getInt("code")));
                    log = SpannableString.valueOf(TextUtils.concat(log, text));
                    logView.setText(log);
                }
            }
        }
    };

    /**
     * Caches the two row views in the row's tag, so that getView looks them up only when a row is
     * first inflated.
     */
    static class ViewHolder
    {
        TextView nameView;
        TextView addressView;

        ViewHolder()
        {
        }
    }

    private class DeviceListAdapter extends BaseAdapter
    {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            this.devices = new ArrayList<>();
            this.inflater = Devices.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            // Devices with no name are never listed. Repeat scan results are dropped by relying on
            // BluetoothDevice equality in contains.
            if ((!this.devices.contains(device)) && (device.getName() != null)) {
                this.devices.add(device);
            }
        }

        /**
         * The index comes straight from the list position, and ArrayList.get throws if it is out
         * of range.
         */
        public BluetoothDevice getDevice(int position) {
            return this.devices.get(position);
        }

        public void clear() {
            this.devices.clear();
        }

        public int getCount() {
            return this.devices.size();
        }

        public Object getItem(int position) {
            return this.devices.get(position);
        }

        /**
         * The position serves as the ID, so IDs are not stable after onPause clears the list.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.addressView = (TextView) convertView.findViewById(R.id.ble_address);
                holder.nameView = (TextView) convertView.findViewById(R.id.ble_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BluetoothDevice device = this.devices.get(position);
            String name = device.getName();
            // The blank-text branch is still needed because recycled rows keep the previous
            // device's text.
            if (name != null && name.length() > 0) {
                holder.nameView.setText(name);
            } else {
                holder.nameView.setText("");
            }
            holder.addressView.setText(device.getAddress());
            return convertView;
        }
    }
}
