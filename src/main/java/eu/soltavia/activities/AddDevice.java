/*
 * Guides the user through finding and connecting a nearby Bluetooth device, in one of two modes
 * set by the "regular" intent extra. Once location permission is settled, the start button makes
 * the application's Bluetooth object scan, using the LE scanner in regular mode and the BLE
 * scanner otherwise. A handler timeout shows a not-found screen with a retry button after 30
 * seconds. The first result with the expected name and a strong enough signal cancels that timeout
 * and stops the scan. In regular mode the activity then connects and saves the address; otherwise
 * it first checks the premium licenses for that address. connectionReceiver then waits for the
 * GATT connected or disconnected broadcast, either showing a Next button or scanning again.
 */
package eu.soltavia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.bluetooth.BleScanner;
import eu.soltavia.bluetooth.LeScanner;
import eu.soltavia.bluetooth.PremiumService;
import eu.soltavia.entities.ServiceError;
import eu.soltavia.entities.premium.License;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.utils.BroadcastActions;

import java.util.Date;

public class AddDevice extends AppCompatActivity {
    int attempts = 0;

    private FirebaseAnalytics analytics;

    TextView descriptionView;
    TextView descriptionSmallView;
    TextView startButton;
    View backgroundView;
    ImageView rotationImage1;
    ImageView rotationImage2;
    ImageView rotationImage3;

    /**
     * Set to true only in the two scan callbacks and never reset here, so once a device is
     * accepted, later scan results in this activity instance are ignored.
     */
    boolean deviceFound;

    /**
     * Read from the "regular" extra in onCreate, defaulting to false. It selects the LE scanner,
     * connectRegular and SelectDrugForFAMonitoring; when false, the BLE scanner, the premium
     * license check, connect and Connected are used instead.
     */
    boolean regularMode = false;

    /**
     * Registered with CONNECT_FILTER or RECONNECT_FILTER just before a connection step, and
     * handles one broadcast per registration.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Unregistering first means every registration handles exactly one broadcast. Other
            // unregister calls catch IllegalArgumentException because the receiver may already
            // have been removed here.
            AddDevice.this.unregisterReceiver(AddDevice.this.connectionReceiver);
            if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_CONNECTED")) {
                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this, R.drawable.gradient_connected));
                descriptionView.setText(R.string.connected);
                descriptionSmallView.setVisibility(View.VISIBLE);
                hideRotationImages();
                startButton.setText(R.string.next);
                startButton.setTextColor(ContextCompat.getColor(AddDevice.this, R.color.findair_green));
                startButton.setVisibility(View.VISIBLE);
                // Replaces the search listener, so after a connection the same button only moves
                // on to the next screen.
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent connectedIntent;
                        if(regularMode){
                            connectedIntent = new Intent(AddDevice.this, SelectDrugForFAMonitoring.class);
                        }else {
                            connectedIntent = new Intent(AddDevice.this, Connected.class);
                        }
                        startActivity(connectedIntent);
                        // Finishing means Back from the next screen does not return to this one.
                        AddDevice.this.finish();
                    }
                });
            }
            // A disconnect starts a fresh scan with its own 30-second timeout, instead of showing
            // an error.
            if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                startDeviceScan();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_add_device);

        regularMode = getIntent().getBooleanExtra("regular",false);

        descriptionView = (TextView) findViewById(R.id.description);
        descriptionSmallView = (TextView) findViewById(R.id.description_small);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        startButton = (TextView) findViewById(R.id.start);
        backgroundView = (View) findViewById(R.id.background);
        rotationImage1 = (ImageView) findViewById(R.id.rotation1);
        rotationImage2 = (ImageView) findViewById(R.id.rotation2);
        rotationImage3 = (ImageView) findViewById(R.id.rotation3);

        // The rotating rings stay hidden until a search starts.
        rotationImage1.setVisibility(View.GONE);
        rotationImage2.setVisibility(View.GONE);
        rotationImage3.setVisibility(View.GONE);
        analytics = FirebaseAnalytics.getInstance(this);
        // A long press on the logo stops the BLE scan, drops the receiver if it is registered,
        // opens Devices and logs an analytics event. It returns false, which reports the long
        // click as not consumed.
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainApplication) getApplication()).getBluetooth().getBleScanner().scan(null, false, null);
                try {
                    // The receiver is registered only while a connection step is pending, so
                    // unregistering can throw IllegalArgumentException; that case is ignored.
                    unregisterReceiver(connectionReceiver);
                } catch (IllegalArgumentException ignored) {

                }
                Intent intent = new Intent(AddDevice.this, Devices.class);
                startActivity(intent);

                Bundle bundle = new Bundle();
                analytics.logEvent("DevicesActivity", bundle);

                return false;
            }
        });
        /*
        Request required permissions in order to use BLE
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Each request uses code 0, and onRequestPermissionsResult wires the start button
                // for every result, whether granted or denied. If the platform lacks
                // requestPermissions, a NoSuchMethodError is thrown and the button is wired at
                // once.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 0);
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 0);
            }catch (NoSuchMethodError e){
                e.printStackTrace();
                setupSearchButton();
            }
        }else{
            setupSearchButton();
        }

        Bundle params = new Bundle();
        analytics.logEvent("AddDeviceActivity", params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Can run more than once (per permission result and after Bluetooth is enabled); each call
     * simply replaces the start button's listener.
     */
    void setupSearchButton(){
        startButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                final MainApplication app = (MainApplication) getApplication();

                // If the regular link is neither connected nor connecting, the connection is
                // prepared and a scan starts. Otherwise the receiver is registered before the
                // calls, so any matching broadcast they cause reaches connectionReceiver.
                if(regularMode){
                    if(app.getBluetooth().regularState != BluetoothProfile.STATE_CONNECTED &&
                         app.getBluetooth().regularState != BluetoothProfile.STATE_CONNECTING){
                        app.getBluetooth().prepareRegularConnection();
                        startDeviceScan();
                    }else {
                        registerReceiver(connectionReceiver, BroadcastActions.RECONNECT_FILTER);
                        app.getBluetooth().startRegularConnection();
                        app.getBluetooth().prepareRegularConnection();
                    }
                }else{
                    // In automatic mode an idle link is disconnected and its GATT closed before
                    // scanning. A live or pending link gets the receiver registered first, so a
                    // resulting disconnect broadcast leads back to startDeviceScan through the
                    // receiver.
                    if(app.getBluetooth().autoState != BluetoothProfile.STATE_CONNECTED &&
                        app.getBluetooth().autoState != BluetoothProfile.STATE_CONNECTING){
                        app.getBluetooth().disconnect();
                        app.getBluetooth().closeGatt();
                        startDeviceScan();
                    }else {
                        registerReceiver(connectionReceiver, BroadcastActions.RECONNECT_FILTER);
                        app.getBluetooth().disconnect();
                        app.getBluetooth().closeGatt();
                    }
                }

                // Both branches end in the searching state: rings spinning, start button hidden
                // but still taking space (INVISIBLE, not GONE).
                startRotationAnimations();

                startButton.setVisibility(View.INVISIBLE);
                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this, R.drawable.gradient_searching_device));
                descriptionView.setText(R.string.searching_for_device);
            }
        });
    }

    /**
     * Clears any running rotation first, then spins the three rings forever around their centres
     * (pivot 0.5 of their own size). Turns take 1 s, 3 s and 2 s, so the rings move at different
     * speeds.
     */
    private void startRotationAnimations() {
        hideRotationImages();

        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);

        RotateAnimation rotate1 = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate1.setDuration(3000);
        rotate1.setInterpolator(new LinearInterpolator());
        rotate1.setRepeatCount(Animation.INFINITE);

        RotateAnimation rotate2 = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate2.setDuration(2000);
        rotate2.setInterpolator(new LinearInterpolator());
        rotate2.setRepeatCount(Animation.INFINITE);

        rotationImage1.setVisibility(View.VISIBLE);
        rotationImage2.setVisibility(View.VISIBLE);
        rotationImage3.setVisibility(View.VISIBLE);

        rotationImage1.startAnimation(rotate);
        rotationImage2.startAnimation(rotate1);
        rotationImage3.startAnimation(rotate2);
    }

    /**
     * The Handler is created on the calling UI thread, so the timeout and the delayed connection
     * steps run there. Each call makes its own handler and timeout runnable, and only the callback
     * registered in the same call can cancel it.
     */
    void startDeviceScan() {
        final MainApplication app = (MainApplication) getApplication();

        final Handler handler = new Handler();
        final Runnable scanFinished = new Runnable() {
            @Override
            public void run() {
                // When the timeout fires, the scanner for the current mode is stopped before the
                // not-found screen is shown.
                if(regularMode){
                    ((MainApplication) getApplication()).getBluetooth().getLeScanner().scan(false, null);
                }else {
                    ((MainApplication) getApplication()).getBluetooth().getBleScanner().scan(null, false, null);
                }

                hideRotationImages();
                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this,
                        R.drawable.gradient_device_not_found));
                descriptionView.setText(R.string.device_not_found);
                startButton.setText(R.string.try_again);
                startButton.setVisibility(View.VISIBLE);
                // The retry button restores the searching UI and calls startDeviceScan again,
                // which installs a new scan and a new 30-second timeout.
                startButton.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        startButton.setVisibility(View.INVISIBLE);
                        backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this,
                                R.drawable.gradient_searching_device));
                        descriptionView.setText(R.string.searching_for_device);
                        startRotationAnimations();

                        startDeviceScan();
                    }
                });
            }
        };

        if(regularMode){
            ((MainApplication) getApplication()).getBluetooth().getLeScanner().scan(true, new LeScanner.LeScanCallback() {
                @Override
                public void onDeviceFound(final BluetoothDevice device, int rssi) {
                    // Devices that do not advertise a name report null, so checking first avoids a
                    // NullPointerException on equals.
                    if(device.getName() != null){
                        if(device.getName().equals("FindAir ONE")){
                            // RSSI is in dBm, and higher values mean a closer device. For example,
                            // -55 is accepted while -70 is ignored. deviceFound drops further
                            // callbacks that arrive before the scan actually stops.
                            if (rssi > -60 && !deviceFound) {
                                // Cancels the 30-second timeout so the not-found screen does not
                                // replace the found state.
                                handler.removeCallbacks(scanFinished);
                                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this,
                                        R.drawable.gradient_found));
                                descriptionView.setText(R.string.found_device);
                                deviceFound = true;
                                ((MainApplication) getApplication()).getBluetooth().getLeScanner().scan(false, null);
                                // After a 2-second pause showing the found state, the activity
                                // switches to connecting and registers the receiver before
                                // connectRegular, so the connected broadcast cannot be missed. It
                                // then saves the address synchronously with commit.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this,
                                                R.drawable.gradient_connecting));
                                        descriptionView.setText(R.string.connecting);
                                        registerReceiver(connectionReceiver, BroadcastActions.CONNECT_FILTER);
                                        app.getBluetooth().connectRegular(device);
                                        SharedPreferences settings = getSharedPreferences("findairPrefs", 0);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("regularDeviceAddress", device.getAddress());
                                        editor.commit();
                                    }
                                }, 2000);
                            }
                        }
                    }
                }
            });
        }
        else {
            ((MainApplication) getApplication()).getBluetooth().getBleScanner().scan(null, true, new BleScanner.ScanCallback() {
                @Override
                public void onDeviceFound(final BluetoothDevice device, int rssi) {
                    if(device.getName() != null){
                        if(device.getName().equals("FindAir ONE")){
                            if (rssi > -60 && !deviceFound) {
                                handler.removeCallbacks(scanFinished);
                                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this,
                                        R.drawable.gradient_found));
                                descriptionView.setText(R.string.found_device);
                                deviceFound = true;
                                ((MainApplication) getApplication()).getBluetooth().getBleScanner().scan(null, false, null);
                                ((MainApplication) getApplication()).getBluetooth().deviceAddress = device.getAddress();

                                final PremiumService premiumService = PremiumService.getInstance(AddDevice.this);
                                premiumService.load(new PremiumService.PremiumCallback() {
                                    @Override
                                    public void onReady(Premium result, ServiceError error) {
                                        // A license matches when its code equals the device's
                                        // Bluetooth address. It connects only when Bluetooth is
                                        // available and the active-until date is in the future.
                                        // found is set even when those checks fail, so a matching
                                        // but expired license neither connects nor asks to
                                        // activate.
                                        if (result != null && result.licenses != null) {
                                            boolean found = false;
                                            for (License license : result.licenses) {
                                                if (license.code.equals(device.getAddress())) {
                                                    if (result.isBluetoothAvailable() && result.isActive().after(new Date())) {
                                                        connectToDevice(app, device);
                                                    }
                                                    found = true;
                                                }
                                            }
                                            // No matching license, or a null result or license
                                            // list below, leads to the activation prompt.
                                            if (!found) {
                                                showActivationDialog(premiumService, device, app);
                                            }
                                        } else {
                                            showActivationDialog(premiumService, device, app);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
        // Give up after 30 seconds if no device was found
        handler.postDelayed(scanFinished, 30000);
    }

    /**
     * OK asks the service to activate a license for the device address. A result is then checked
     * by the same rules as the initial load before connecting. Any error except code 401 is shown
     * in a dialog whose OK finishes the activity, while a 401 shows nothing. Cancel only closes
     * the prompt.
     */
    private void showActivationDialog(final PremiumService premiumService, final BluetoothDevice device, final MainApplication app) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention);

        builder.setMessage(R.string.do_you_wanna_activate);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                premiumService.activate(device.getAddress(), new PremiumService.PremiumCallback() {
                    @Override
                    public void onReady(Premium result, ServiceError error) {
                        if (result != null && result.licenses != null) {
                            for (License l : result.licenses) {
                                if (l.code.equals(device.getAddress()) && result.isBluetoothAvailable() && result.isActive().after(new Date())) {
                                    connectToDevice(app, device);
                                }
                            }
                        } else if(error != null && error.code != 401){
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddDevice.this);
                            builder.setTitle(R.string.attention);
                            builder.setMessage(error.getMessage(AddDevice.this));

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AddDevice.this.finish();
                                }
                            });
                            Dialog alertDialog = builder.create();
                            // Touching outside cannot dismiss the error, so the user has to press
                            // OK, which finishes the activity.
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                });
            }

        });
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }


    /**
     * Waits 2 seconds, then shows connecting and registers the receiver ahead of connect so its
     * broadcast is caught. It saves the address and name with apply, which writes asynchronously.
     */
    private void connectToDevice(final MainApplication app, final BluetoothDevice device) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundView.setBackground(ContextCompat.getDrawable(AddDevice.this, R.drawable.gradient_connecting));
                descriptionView.setText(R.string.connecting);
                registerReceiver(connectionReceiver, BroadcastActions.CONNECT_FILTER);
                app.getBluetooth().connect(device);
                SharedPreferences settings = getSharedPreferences("findairPrefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("deviceAddressNew", device.getAddress());
                editor.putString("deviceName", device.getName());
                editor.apply();
            }
        }, 2000);
    }

    private void hideRotationImages() {
        // The three rings are bound together in onCreate, so checking the first one is enough to
        // skip calls made before binding.
        if (rotationImage1 == null) return;

        rotationImage1.clearAnimation();
        rotationImage2.clearAnimation();
        rotationImage3.clearAnimation();

        rotationImage1.setVisibility(View.GONE);
        rotationImage2.setVisibility(View.GONE);
        rotationImage3.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the enable-Bluetooth prompt from onResume; only a RESULT_OK answer
        // wires the start button.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setupSearchButton();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs whenever the activity returns to the foreground, so the enable prompt
        // repeats for as long as Bluetooth stays off.
        if (!BleScanner.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Three separate requests share code 0, so this can run up to three times, each time
            // rewiring the start button regardless of the grant results.
            case 0:
                setupSearchButton();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, stops the BLE scan on the UI thread and drops the
        // receiver, ignoring the exception thrown when it is not registered.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainApplication) getApplication()).getBluetooth().getBleScanner().scan(null, false, null);
            }
        });
        try {
            unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException ignored) {

        }
    }
}
