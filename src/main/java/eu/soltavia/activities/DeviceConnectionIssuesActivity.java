/*
 * Walks the user through the settings and permissions that device connection relies on: Bluetooth
 * permission and radio, fine and background location permission, location services,
 * battery-optimization exemption and a background-run screen. onCreate builds
 * PermissionsViewModel2 and calls setupViews, which shows a row for each unmet item and registers
 * that item as a requirement with the view model. onResume then repaints every row's button as
 * done or set-now and enables the finish button once hasAllRequirements reports true. Button
 * clicks start permission launchers or settings screens. Their callbacks, two broadcast receivers
 * that live between onResume and onPause, and a one-second delayed refresh keep the rows and the
 * finish button current.
 */
package eu.soltavia.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.ViewUtils;
import eu.soltavia.utils.PermissionsViewModel2;

import app.form.AlertDialogBuilder;

public class DeviceConnectionIssuesActivity extends AppCompatActivity {

    /**
     * Created in onCreate before setupViews runs. Every click handler, receiver and launcher
     * callback reads state through it, so none of them may run before onCreate has assigned it.
     */
    private PermissionsViewModel2 permissionsViewModel;

    /**
     * Read once from the launching intent's extra, defaulting to false when absent. It only
     * affects whether setupViews shows the background-optimization row.
     */
    private boolean improperShutdown = false;
    /**
     * Set to true by onBluetoothClick and to false by onBluetoothPermissionClick. After a full
     * grant, the permission callback turns the radio on only when the request came from the
     * Bluetooth row rather than the permission row.
     */
    private Boolean bluetoothRequestPending = false;
    /**
     * Raised just before the battery-optimization settings screen opens. It is cleared on every
     * onResume, so onStop shows its toast only while that screen is covering this activity.
     */
    private boolean batteryOptimizationRequested = false;

    private TextView backgroundOptimizationButton;
    private TextView ignoreOptimizationsButton;
    private TextView bluetoothButton;
    private TextView bluetoothPermissionButton;
    private TextView locationPermissionButton;
    private TextView backgroundLocationPermissionButton;
    private TextView locationButton;
    private FindAirButton finishButton;

    /**
     * Keeps the Bluetooth row in step with the radio while the activity is resumed. Turning
     * Bluetooth off disables the finish button at once; turning it on re-enables it only if every
     * other requirement is also met.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (permissionsViewModel.isBluetoothEnabled()) {
                    showDone(bluetoothButton);
                    finishButton.setEnabled(permissionsViewModel.hasAllRequirements());
                } else {
                    showSetNow(bluetoothButton);
                    finishButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Same pattern as the Bluetooth receiver, but for the location services switch, repainting the
     * location row whenever providers change.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                if (permissionsViewModel.isLocationEnabled()) {
                    showDone(locationButton);
                    finishButton.setEnabled(permissionsViewModel.hasAllRequirements());
                } else {
                    showSetNow(locationButton);
                    finishButton.setEnabled(false);
                }
            }
        }
    };

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; calling it later from a click handler would throw.
     */
    private final ActivityResultLauncher<String[]> bluetoothPermissionsLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            // A single denied entry in the scan/connect map counts as a denial. For example,
            // {SCAN=true, CONNECT=false} takes this branch.
            if (results.containsValue(false)) {
                // When either permission may no longer show a rationale, the system dialog will
                // not reappear, so the user is offered the app details settings page instead. If
                // both still allow a rationale, a denial does nothing and the user can tap again.
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_SCAN) ||
                        !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    bluetoothRequestPending = false;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    new AlertDialogBuilder(this)
                        .setTitle(getString(R.string.bluetooth_permission_denied))
                        .setMessage(getString(R.string.bluetooth_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> openBluetoothSettings(intent, dialog))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                }
            } else {
                // Example: tapping the Bluetooth row without permission sets the pending flag. A
                // full grant then lands here and turns the radio on in the same flow, whereas a
                // grant started from the permission row only grants.
                if (bluetoothRequestPending) {
                    permissionsViewModel.enableBluetooth();
                    bluetoothRequestPending = false;
                }
            }
        });

    /**
     * Opens the prepared app details intent and then closes the dialog that offered it.
     */
    private void openBluetoothSettings(Intent intent, AlertDialogBuilder dialog) {
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * On denial, the settings dialog appears only once the system will no longer show a rationale
     * for fine location. A denial that still allows a rationale is silently accepted.
     */
    private final ActivityResultLauncher<String> locationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (!isGranted) {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    new AlertDialogBuilder(this)
                        .setTitle(getString(R.string.location_permission_denied))
                        .setMessage(getString(R.string.location_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> openLocationSettingsFromDialog(intent, dialog))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                }
            }
        });

    private void openLocationSettingsFromDialog(Intent intent, AlertDialogBuilder dialog) {
        startActivity(intent);
        dialog.dismiss();
    }

    private final ActivityResultLauncher<String> backgroundLocationLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (!isGranted) {
                // When the system will no longer ask, the user is sent to app details settings.
                // Otherwise a denial chains straight into a fine-location request.
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    new AlertDialogBuilder(this)
                        .setTitle(getString(R.string.background_location_permission_denied))
                        .setMessage(getString(R.string.background_location_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> openBackgroundSettings(intent, dialog))
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
                } else {
                    locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });

    private void openBackgroundSettings(Intent intent, AlertDialogBuilder dialog) {
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Whatever result code the background-run screen returns, returning from it marks the step
     * done in the view model. This is the only place that step is completed.
     */
    private final ActivityResultLauncher<Intent> runAppInBackgroundLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            permissionsViewModel.markBackgroundOptimizationDone();
            showDone(backgroundOptimizationButton);
            finishButton.setEnabled(permissionsViewModel.hasAllRequirements());
        });

    /**
     * Posted with a delay from onResume, so it re-reads the exemption after the system has had
     * time to apply it, then re-evaluates the finish button.
     */
    private void refreshBatteryOptimizationButton() {
        if (permissionsViewModel.isBatteryOptimizationDisabled()) {
            showDone(ignoreOptimizationsButton);
        } else {
            showSetNow(ignoreOptimizationsButton);
        }
        finishButton.setEnabled(permissionsViewModel.hasAllRequirements());
    }

    private void onBluetoothClick(View v) {
        // Does nothing when the radio is already on. Without permission, it requests scan and
        // connect first on Android 12 (S) and above, and the grant callback then enables the
        // radio.
        if (!permissionsViewModel.isBluetoothEnabled()) {
            if (!permissionsViewModel.hasBluetoothPermission()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bluetoothRequestPending = true;
                    bluetoothPermissionsLauncher.launch(new String[]{
                            android.Manifest.permission.BLUETOOTH_SCAN,
                            android.Manifest.permission.BLUETOOTH_CONNECT
                    });
                }
            } else {
                permissionsViewModel.enableBluetooth();
            }
        }
    }

    private void onLocationPermissionClick(View v) {
        // Grant or denial is handled by locationPermissionLauncher's callback; the row's own label
        // is repainted by the next onResume.
        if (!permissionsViewModel.hasLocationPermission()) {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void onBackgroundLocationClick(View v) {
        if (!permissionsViewModel.hasBackgroundLocationPermission()) {
            backgroundLocationLauncher.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    private void onLocationClick(View v) {
        // Location services cannot be switched on in-app, so the view model opens the system
        // settings. locationReceiver and onResume pick up the change.
        if (!permissionsViewModel.isLocationEnabled()) {
            permissionsViewModel.openLocationSettings();
        }
    }

    private void onIgnoreOptimizationsClick(View v) {
        if (!permissionsViewModel.isBatteryOptimizationDisabled()) {
            // Asks the system to exempt this package from battery optimizations. The result is not
            // delivered back, so state is re-read on resume and one second later.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
            batteryOptimizationRequested = true;
            startActivity(intent);
        }
    }

    /**
     * Always launches, even if the row was already marked done, because this step has no state the
     * code can query.
     */
    private void onBackgroundOptimizationClick(View v) {
        runAppInBackgroundLauncher.launch(new Intent(this, RunAppInBackground.class));
    }

    private void onBackButtonClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onFinishClick(View v) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Clears the pending flag so a grant here does not also switch the Bluetooth radio on.
     */
    private void onBluetoothPermissionClick(View v) {
        if (!permissionsViewModel.hasBluetoothPermission()) {
            bluetoothRequestPending = false;
            bluetoothPermissionsLauncher.launch(new String[]{
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            });
        }
    }

    private void setupViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackButtonClick);
        // Pushes the navigation bar below the status bar, since edge-to-edge drawing otherwise
        // places it underneath. Insets are returned unconsumed so the other listeners still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = statusBars.top;
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        finishButton = findViewById(R.id.finish_button);
        ViewCompat.setOnApplyWindowInsetsListener(finishButton, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Bottom margin is the system bar height plus 16 passed through ViewUtils.dpToPx.
                // For example, a 48 px navigation bar and a 32 px conversion give 80 px.
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(DeviceConnectionIssuesActivity.this, 16);
                v.setLayoutParams(mlp);
                return insets;
            }
        });

        View commonProblemsLayout = findViewById(R.id.common_problems_layout);
        ViewCompat.setOnApplyWindowInsetsListener(commonProblemsLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // The list keeps a larger gap of 64, converted the same way, so its last row stays
                // clear of the finish button above the system bars.
                mlp.bottomMargin = systemBars.bottom + ViewUtils.dpToPx(DeviceConnectionIssuesActivity.this, 64);
                v.setLayoutParams(mlp);
                return insets;
            }
        });
        finishButton.setOnClickListener(this::onFinishClick);

        LinearLayoutCompat bluetoothPermissionLayout = findViewById(R.id.bluetooth_permission_layout);
        LinearLayoutCompat bluetoothLayout = findViewById(R.id.bluetooth_layout);
        LinearLayoutCompat locationPermissionLayout = findViewById(R.id.location_permission_layout);
        LinearLayoutCompat backgroundLocationPermissionLayout = findViewById(R.id.background_location_permission_layout);
        LinearLayoutCompat locationLayout = findViewById(R.id.location_layout);
        LinearLayoutCompat ignoreOptimizationsLayout = findViewById(R.id.ignore_optimizations_layout);
        LinearLayoutCompat backgroundOptimizationLayout = findViewById(R.id.background_optimization_layout);

        bluetoothPermissionButton = findViewById(R.id.bluetooth_permission_button);
        bluetoothButton = findViewById(R.id.bluetooth_button);
        locationPermissionButton = findViewById(R.id.location_permission_button);
        backgroundLocationPermissionButton = findViewById(R.id.background_location_permission_button);
        locationButton = findViewById(R.id.location_button);
        ignoreOptimizationsButton = findViewById(R.id.ignore_optimizations_button);
        backgroundOptimizationButton = findViewById(R.id.background_optimization_button);

        // Listeners are gated by API level: runtime Bluetooth permissions need S, background
        // location needs Q, and the battery-optimization request needs M. On older versions those
        // buttons stay without a click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermissionButton.setOnClickListener(this::onBluetoothPermissionClick);
        }
        bluetoothButton.setOnClickListener(this::onBluetoothClick);
        locationPermissionButton.setOnClickListener(this::onLocationPermissionClick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationPermissionButton.setOnClickListener(this::onBackgroundLocationClick);
        }
        locationButton.setOnClickListener(this::onLocationClick);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignoreOptimizationsButton.setOnClickListener(this::onIgnoreOptimizationsClick);
        }
        // Unlike the other rows, this one has no state to read, so it starts as set-now and
        // onResume never repaints it.
        showSetNow(backgroundOptimizationButton);
        backgroundOptimizationButton.setOnClickListener(this::onBackgroundOptimizationClick);

        // Each check below shows a row and registers its requirement only when the item is unmet
        // at creation time. Items met later stay visible and are repainted as done rather than
        // hidden.
        if (!permissionsViewModel.hasBluetoothPermission()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.BLUETOOTH_PERMISSION);
            bluetoothPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            bluetoothPermissionLayout.setVisibility(View.GONE);
        }

        if (!permissionsViewModel.isBluetoothEnabled()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.BLUETOOTH);
            bluetoothLayout.setVisibility(View.VISIBLE);
        } else {
            bluetoothLayout.setVisibility(View.GONE);
        }

        if (!permissionsViewModel.hasLocationPermission()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.LOCATION_PERMISSION);
            locationPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            locationPermissionLayout.setVisibility(View.GONE);
        }

        if (!permissionsViewModel.hasBackgroundLocationPermission()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.BACKGROUND_LOCATION_PERMISSION);
            backgroundLocationPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundLocationPermissionLayout.setVisibility(View.GONE);
        }

        if (!permissionsViewModel.isLocationEnabled()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.LOCATION);
            locationLayout.setVisibility(View.VISIBLE);
        } else {
            locationLayout.setVisibility(View.GONE);
        }

        if (!permissionsViewModel.isBatteryOptimizationDisabled()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.IGNORING_OPTIMIZATIONS);
            ignoreOptimizationsLayout.setVisibility(View.VISIBLE);
        } else {
            ignoreOptimizationsLayout.setVisibility(View.GONE);
        }

        // Shown after an improper shutdown or while battery optimizations are still active
        if (improperShutdown || !permissionsViewModel.isBatteryOptimizationDisabled()) {
            permissionsViewModel.addRequirement(PermissionsViewModel2.Requirement.BACKGROUND_OPTIMIZATION);
            backgroundOptimizationLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundOptimizationLayout.setVisibility(View.GONE);
        }

        // Decided once at setup. It is not re-evaluated when items become satisfied later on this
        // screen.
        TextView noIssuesDetected = findViewById(R.id.no_issues_detected_text);
        if (permissionsViewModel.hasAllRequirements()) {
            noIssuesDetected.setVisibility(View.VISIBLE);
        } else {
            noIssuesDetected.setVisibility(View.GONE);
        }
    }

    /**
     * Called from every onResume and balanced by the unregister calls in onPause. Registering
     * twice, or unregistering a receiver that was never registered, throws
     * IllegalArgumentException, so the two must stay paired.
     */
    private void registerReceivers() {
        IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ContextCompat.registerReceiver requires an explicit exported or not-exported flag for
        // receivers registered at runtime on newer Android versions.
        androidx.core.content.ContextCompat.registerReceiver(
                this, bluetoothStateReceiver, btFilter,
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED);

        IntentFilter locFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        locFilter.addAction("android.intent.action.PROVIDER_CHANGED");
        androidx.core.content.ContextCompat.registerReceiver(
                this, locationReceiver, locFilter,
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Marks a row as satisfied: green text, a tick at the start, and clicks disabled. If the tick
     * drawable fails to load, only the text and colour change.
     */
    private void showDone(TextView button) {
        button.setText(getString(R.string.done));
        button.setClickable(false);
        button.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(
                getResources(), R.color.findair_green, getTheme()));
        Drawable tick = androidx.core.content.res.ResourcesCompat.getDrawable(
                getResources(), R.drawable.ic_tick_bold, getTheme());
        if (tick != null) {
            // setCompoundDrawablesRelative draws using the drawable's current bounds, so the
            // intrinsic size must be set first or the tick would not appear.
            tick.setBounds(0, 0, tick.getIntrinsicWidth(), tick.getIntrinsicHeight());
            button.setCompoundDrawablesRelative(tick, null, null, null);
        }
    }

    /**
     * Inverse of showDone: underlined blue text, no icon, and clicks re-enabled so the row's
     * handler can fire again.
     */
    private void showSetNow(TextView button) {
        String text = getString(R.string.set_now);
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 33);
        button.setText(content);
        button.setTextColor(androidx.core.content.res.ResourcesCompat.getColor(
                getResources(), R.color.findair_blue_light, getTheme()));
        button.setCompoundDrawablesRelative(null, null, null, null);
        button.setClickable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge must be enabled before super.onCreate so the window is configured before
        // content is attached. The inset listeners in setupViews depend on it.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting one afterwards
        // throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_device_connection_issues);

        improperShutdown = getIntent().getBooleanExtra("eu.soltavia.hasApplicationDetectedImproperShutdownExtra", false);

        // Calling create on the factory directly builds a new view model each time onCreate runs,
        // rather than fetching one from the activity's ViewModelStore.
        ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(getApplication());
        permissionsViewModel = factory.create(PermissionsViewModel2.class);

        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors registerReceivers in onResume, so broadcasts are not handled while the activity
        // is not in the foreground.
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(locationReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return so the settings-screen toast is tied to one trip. Example: the
        // user taps ignore optimizations, the flag becomes true, the settings screen covers this
        // activity, onStop shows the toast, and on return the flag is false again.
        batteryOptimizationRequested = false;

        // Each row is re-read from the view model because any of them may have changed in settings
        // while the activity was paused, including rows whose layout setupViews hid.
        if (permissionsViewModel.hasBluetoothPermission()) {
            showDone(bluetoothPermissionButton);
        } else {
            showSetNow(bluetoothPermissionButton);
        }

        if (permissionsViewModel.isBluetoothEnabled()) {
            showDone(bluetoothButton);
        } else {
            showSetNow(bluetoothButton);
        }

        if (permissionsViewModel.hasLocationPermission()) {
            showDone(locationPermissionButton);
        } else {
            showSetNow(locationPermissionButton);
        }

        if (permissionsViewModel.hasBackgroundLocationPermission()) {
            showDone(backgroundLocationPermissionButton);
        } else {
            showSetNow(backgroundLocationPermissionButton);
        }

        if (permissionsViewModel.isLocationEnabled()) {
            showDone(locationButton);
        } else {
            showSetNow(locationButton);
        }

        if (permissionsViewModel.isBatteryOptimizationDisabled()) {
            showDone(ignoreOptimizationsButton);
        } else {
            showSetNow(ignoreOptimizationsButton);
        }

        finishButton.setEnabled(permissionsViewModel.hasAllRequirements());

        // Battery optimization state may update with a delay after returning from settings
        new Handler(Looper.getMainLooper()).postDelayed(
                this::refreshBatteryOptimizationButton, 1000
        );

        // Registered last, after the rows are repainted, so a broadcast arriving now only adjusts
        // a state that is already current.
        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Shows the instruction while the system battery-optimization screen is in front, for the
        // case where the flag was set by onIgnoreOptimizationsClick.
        if (batteryOptimizationRequested) {
            Toast.makeText(
                    this,
                    getString(R.string.disable_battery_optimizations_instruction),
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
