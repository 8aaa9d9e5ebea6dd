/*
 * Runs an onboarding screen that scans over Bluetooth LE for a device with a fixed advertised
 * name, connects to the first strong-signal hit, and waits for a broadcast that reports the
 * device's type. A tap on the next-step button prepares the service for the chosen role, moves
 * that role's stored address into memory, registers stateReceiver and calls startSearch.
 * startSearch arms a 30-second timeout and a scan callback; a hit stops the timeout, records the
 * address on the service and calls selectDevice. The type broadcast leads to showFoundDevice, and
 * disconnect broadcasts go back to scanning. The first timeout retries automatically, the second
 * shows a failure with a retry button. On destroy the host's ResultListener gets the outcome.
 */
package app.onboarding;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import app.data.BackgroundSync;
import app.data.BleConnectionManager;
import app.data.DeviceStatusReporter;
import app.form.AlertDialogBuilder;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.ConnectionState;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ViewUtils;

import java.io.Serializable;

/**
 * The host must call initFields after onCreateView and before any tap, and must set the connect
 * and unknown-device listeners before the found panel's buttons are used.
 */
public class SearchingForDeviceFragment extends Fragment {

    private MainApplication app;
    private SharedPreferences preferences;
    private ImageView rotationImage1;
    private ImageView rotationImage2;
    private ImageView rotationImage3;
    private ImageView deviceIcon;
    private TextView connectionStateTitle;
    private TextView connectionStateDescription;
    private FrameLayout backgroundLayout;
    private ConstraintLayout searchingLayout;
    private LinearLayout foundLayout;
    private TextView foundTitle;
    private TextView foundDescription;
    private TextView deviceNameText;
    private TextView deviceAddressText;
    private FindAirButton nextStepButton;
    private FindAirButton positiveButton;
    private FindAirButton negativeButton;
    /**
     * Role read from the arguments; it picks the service slots (primaryAddress or redAddress,
     * primaryState or redState) and the preference key used for the stored address.
     */
    private IntentFilters.UserRole importance;
    /**
     * Expected type from the arguments; bindViews switches on it, so the arguments must supply it,
     * since a switch on a null enum throws NullPointerException.
     */
    private IntentFilters.InhalerType deviceType;
    private ResultListener resultListener;
    private ConnectListener connectListener;
    private UnknownDeviceListener unknownDeviceListener;
    /**
     * This class only sets it to true, in selectDevice; it is reported to ResultListener on
     * destroy.
     */
    public boolean deviceSelected = false;
    /**
     * Set when the user taps connect; releaseResources passes its negation as notConnecting.
     */
    public boolean connecting = false;
    /**
     * Callback posted by the latest startSearch, kept so that a scan hit, a search restart or
     * destroy can cancel it.
     */
    private Runnable timeoutRunnable;
    /**
     * Records whether the first timeout has already happened. It allows exactly one automatic
     * retry before the failure screen, and onRetryClick clears it.
     */
    private boolean configurationChanging = false;
    /**
     * Guard so that only the first qualifying scan result is acted on; every path that restarts
     * the search clears it first.
     */
    private boolean deviceFound;
    /**
     * Address of the device being connected; while it is null, showFoundDevice treats a type
     * report as stale and restarts the search.
     */
    private String selectedAddress = null;
    /**
     * Address previously stored for this role, taken out of preferences in onNextStepClick and
     * handed back through ResultListener.
     */
    private String savedAddress = null;
    /**
     * Main-looper handler, so the timeout runs on the UI thread and can touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered only from onNextStepClick. It handles the three disconnect actions and the
     * device-type-read action.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the disconnect actions discards the found panel and scans again.
            if (intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED")
                    || intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_BLUE")
                    || intent.getAction().equals("eu.soltavia.bluetooth.le.ACTION_GATT_DISCONNECTED_RED")) {
                deviceFound = false;
                searchingLayout.setVisibility(View.VISIBLE);
                foundLayout.setVisibility(View.GONE);
                startSearch();
                return;
            }

            if (intent.getAction().equals("eu.soltavia.ACTION_DEVICE_TYPE_READ")) {
                Serializable deviceType = intent.getSerializableExtra("eu.soltavia.deviceTypeExtra");
                // A missing type extra counts as a failed read: the service drops the selected
                // device and scanning restarts without changing the visible panel.
                if (deviceType == null) {
                    app.getService().markDeviceDisconnected(selectedAddress);
                    deviceFound = false;
                    startSearch();
                    return;
                }
                showFoundDevice((IntentFilters.InhalerType) deviceType);
            }
        }
    };

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Undoes a found state. It also restores the positive button from the grey connecting look set
     * by onConnectClick. selectedAddress keeps its value, so a late type report is still shown.
     */
    public void resetSearch() {
        // The service is asked to disconnect only when Bluetooth is on and a device was actually
        // picked.
        if (BleConnectionManager.isBluetoothEnabled() && selectedAddress != null) {
            app.getService().markDeviceDisconnected(selectedAddress);
        }
        backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.findair_blue_light, null));
        connectionStateTitle.setText(R.string.searching_for_device);

        searchingLayout.setVisibility(View.VISIBLE);
        foundLayout.setVisibility(View.GONE);

        positiveButton.setBackgroundDrawableColor(ResourcesCompat.getColor(getResources(), R.color.findair_white, null));
        positiveButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_blue_light, null));
        positiveButton.setText(R.string.connect);
        // Zero takes the place of the loading animation resource set by onConnectClick.
        positiveButton.setButtonIcon(0);

        deviceFound = false;
        startSearch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tries to switch Bluetooth back on at each resume, but only when the BLUETOOTH_CONNECT
        // permission is already granted.
        if (!BleConnectionManager.isBluetoothEnabled() && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks for fine location once the view exists, with request code 0; this class does not
        // handle the result.
        ActivityCompat.requestPermissions(requireActivity(), new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        }, 0);
    }

    /**
     * Uses nextStepButton, which bindViews assigns, so it must run after onCreateView; startSearch
     * relies on the app and preferences set here.
     */
    public void initFields() {
        app = (MainApplication) requireActivity().getApplication();
        preferences = requireContext().getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        nextStepButton.setOnClickListener(this::onNextStepClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here; without them importance and deviceType stay null.
        if (getArguments() != null) {
            importance = (IntentFilters.UserRole) getArguments().getSerializable("eu.soltavia.deviceImportanceExtra");
            deviceType = (IntentFilters.InhalerType) getArguments().getSerializable("eu.soltavia.deviceTypeExtra");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searching_for_device, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // runOnUiThread runs releaseResources at once when called on the main thread, as lifecycle
        // callbacks are.
        requireActivity().runOnUiThread(this::releaseResources);
        try {
            // The receiver is registered only after a next-step tap, so unregistering may throw
            // IllegalArgumentException, which is ignored.
            requireContext().unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Each call arms a fresh timeout, sets the reported status to SEARCHING and restarts the scan
     * with a new listener; recursive calls from the listener and the timeout rely on this.
     */
    void startSearch() {
        if (preferences.getBoolean("monitoring_bluetooth", false)) {
            BackgroundSync.getInstance(app).showNotification("Findair ONE", "", 28);
        }
        timeoutRunnable = this::onSearchTimeout;
        // 30000 ms is 30 s per attempt, so with the single automatic retry the failure screen
        // appears after about 60 s without a hit.
        mainHandler.postDelayed(timeoutRunnable, 30000);
        DeviceStatusReporter.getInstance(requireContext()).setStatus(ConnectionState.SEARCHING.ordinal(), "");
        app.getService().getBleManager().restartScan(null, true, false, new BleConnectionManager.DeviceFoundListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi) {
                // Needs an exact name match and an RSSI above -70 dBm: -65 passes, while -70 and
                // -80 are ignored. deviceFound stops repeated scan reports from acting twice.
                if (device.getName() != null && device.getName().equals("FindAir ONE")) {
                    if (rssi > -70 && !deviceFound) {
                        // The timeout is cancelled first, so a hit just before 30 s does not also
                        // start the retry path.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        deviceFound = true;
                        app.getService().getBleManager().restartScan(null, false, false, null);
                        // The found address is written into the service slot for the role; any
                        // other role leaves both slots as they were.
                        if (importance == IntentFilters.UserRole.PRIMARY) {
                            app.getService().primaryAddress = device.getAddress();
                        } else if (importance == IntentFilters.UserRole.SECONDARY) {
                            app.getService().redAddress = device.getAddress();
                        }
                        // requireContext throws IllegalStateException when the fragment is no
                        // longer attached by the time a scan result arrives, so the UI reset is
                        // skipped then.
                        try {
                            backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.findair_blue_light, null));
                            connectionStateTitle.setText(R.string.searching_for_device);

                            searchingLayout.setVisibility(View.VISIBLE);
                            foundLayout.setVisibility(View.GONE);
                        } catch (IllegalStateException ignored) {
                        }
                        // If Bluetooth went off or the device has no address, the hit is dropped
                        // and a new search with a new timeout starts.
                        if (BleConnectionManager.isBluetoothEnabled() && device.getAddress() != null) {
                            selectDevice(device);
                        } else {
                            deviceFound = false;
                            startSearch();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a connection for the role. The outcome arrives later as a device-type or disconnect
     * broadcast handled by stateReceiver.
     */
    private void selectDevice(BluetoothDevice device) {
        selectedAddress = device.getAddress();
        deviceSelected = true;
        app.getService().connectDevice(device, importance == IntentFilters.UserRole.PRIMARY, false);
    }

    /**
     * Shows the device name and icon for the reported type. On a match, positive means connect and
     * negative means search again. On a mismatch the roles swap: positive means search again and
     * negative opens a confirmation dialog.
     */
    private void showFoundDevice(IntentFilters.InhalerType deviceType) {
        if (selectedAddress == null) {
            resetSearch();
            return;
        }
        // A reported type outside these five cases leaves the previous name and icon in place.
        switch (deviceType) {
            case PMDI:
                deviceNameText.setText(R.string.findair_one_pmdi);
                deviceIcon.setImageResource(R.drawable.device_variant_pmdi_grey_icon);
                break;
            case ELLIPTA:
                deviceNameText.setText(R.string.findair_one_ellipta);
                deviceIcon.setImageResource(R.drawable.device_variant_ellipta_grey_icon);
                break;
            case TURBUHALER:
                deviceNameText.setText(R.string.findair_one_turbuhaler);
                deviceIcon.setImageResource(R.drawable.device_variant_turbuhaler_grey_icon);
                break;
            case EASYHALER:
                deviceNameText.setText(R.string.findair_one_easyhaler);
                deviceIcon.setImageResource(R.drawable.device_variant_easyhaler_grey_icon);
                break;
            case DISKUS:
                deviceNameText.setText(getString(R.string.findair_one_diskus));
                deviceIcon.setImageResource(R.drawable.device_variant_diskus_grey_icon);
                break;
        }
        View.OnClickListener connect = this::onConnectClick;
        View.OnClickListener continue_ = v -> showUnknownDeviceDialog(deviceType, v);
        View.OnClickListener search = this::onSearchAgainClick;

        // this.deviceType is the expected type from the arguments; the parameter of the same name
        // is the type the device reported.
        if (this.deviceType == deviceType) {
            backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.findair_turquoise, null));
            foundTitle.setText(R.string.device_found);
            foundDescription.setText(R.string.device_found_description);
            positiveButton.setText(R.string.connect);
            negativeButton.setText(R.string.search_again);
            // Both buttons are made clickable again because onConnectClick disables them.
            positiveButton.setClickable(true);
            negativeButton.setClickable(true);
            positiveButton.setOnClickListener(connect);
            negativeButton.setOnClickListener(search);
        } else {
            backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.blue_unknown_device, null));
            foundTitle.setText(R.string.uknown_device_found);
            foundDescription.setText(R.string.unknown_device_found_description);
            positiveButton.setText(R.string.search_again);
            negativeButton.setText(R.string.connect_anyway);
            positiveButton.setClickable(true);
            negativeButton.setClickable(true);
            positiveButton.setOnClickListener(search);
            negativeButton.setOnClickListener(continue_);
        }

        searchingLayout.setVisibility(View.GONE);
        foundLayout.setVisibility(View.VISIBLE);
        deviceAddressText.setText(selectedAddress);
    }

    /**
     * Does nothing if a device was found in the meantime. Otherwise it stops the scan, then either
     * retries once with a changed-configuration message or shows the failure screen.
     * IllegalStateException is caught for a detached fragment.
     */
    private void onSearchTimeout() {
        if (!deviceFound) {
            app.getService().getBleManager().restartScan(null, false, false, null);
            try {
                if (!configurationChanging) {
                    configurationChanging = true;
                    connectionStateTitle.setText(R.string.changing_configuration);
                    backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.blue_changing_configuration, null));
                    startSearch();
                } else {
                    stopRotationAnimation();
                    nextStepButton.setVisibility(View.VISIBLE);
                    nextStepButton.setText(R.string.try_again_error);
                    connectionStateTitle.setText(R.string.device_not_found);
                    connectionStateDescription.setVisibility(View.VISIBLE);
                    connectionStateDescription.setText(R.string.device_not_found_description);

                    backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.findair_red, null));
                    // Rebinds nextStepButton from onNextStepClick to onRetryClick, so later taps
                    // search again without registering receivers or moving saved addresses a
                    // second time.
                    nextStepButton.setOnClickListener(this::onRetryClick);
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Clearing configurationChanging gives the new run its own automatic retry, so it again takes
     * two timeouts to fail.
     */
    private void onRetryClick(View view) {
        configurationChanging = false;
        startRotationAnimation();
        nextStepButton.setVisibility(View.INVISIBLE);
        connectionStateTitle.setText(R.string.searching_for_device);
        connectionStateDescription.setVisibility(View.GONE);
        backgroundLayout.setBackgroundColor(ResourcesCompat.getColor(requireContext().getResources(), R.color.findair_blue_light, null));
        startSearch();
    }

    /**
     * If the service is missing, it is started (as a foreground service on API 26 and up) and
     * bound. If it is still unavailable right after binding, the method returns and the user has
     * to tap again.
     */
    private void onNextStepClick(View view) {
        if (app.getService() == null) {
            preferences.edit().putBoolean("manual", false).apply();
            Intent serviceIntent = new Intent(app, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(serviceIntent);
            } else {
                requireContext().startService(serviceIntent);
            }
            requireContext().bindService(serviceIntent, app.getMainServiceConnection(), Context.BIND_AUTO_CREATE);

            if (app.getService() != null) {
                app.getService().startInitialize();
            } else {
                return;
            }
        }

        // Clears the manager's connect-in-progress flag before a new search begins.
        app.getService().getBleManager().connectInProgress = false;
        if (importance == IntentFilters.UserRole.PRIMARY) {
            // The role's stored address is read from the preferences named by userId, moved into
            // savedAddress, then cleared there. From then on it lives only in memory until
            // ResultListener receives it.
            String previousAddress = requireContext().getSharedPreferences(preferences.getString("userId", ""), Context.MODE_PRIVATE).getString("deviceAddressBlue", null);
            if (previousAddress != null) {
                savedAddress = previousAddress;
                requireContext().getSharedPreferences(preferences.getString("userId", ""), Context.MODE_PRIVATE).edit().putString("deviceAddressBlue", null).apply();
            }

            // The disconnect receivers are registered only when the primary device is connected.
            if (app.getService().primaryState == BluetoothProfile.STATE_CONNECTED) {
                // One receiver gets both the generic and the role-specific disconnect filters, but
                // only while the role's device is currently connected.
                ContextCompat.registerReceiver(requireContext(), stateReceiver, IntentFilters.gattDisconnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(requireContext(), stateReceiver, IntentFilters.gattDisconnectedBlueFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            // The address the service currently holds for this role is disconnected before
            // scanning for a new device.
            if (app.getService().primaryAddress != null) {
                app.getService().markDeviceDisconnected(app.getService().primaryAddress);
            }
        } else if (importance == IntentFilters.UserRole.SECONDARY) {
            String previousAddress = requireContext().getSharedPreferences(preferences.getString("userId", ""), Context.MODE_PRIVATE).getString("deviceAddressRed", null);
            if (previousAddress != null) {
                savedAddress = previousAddress;
                requireContext().getSharedPreferences(preferences.getString("userId", ""), Context.MODE_PRIVATE).edit().putString("deviceAddressRed", null).apply();
            }

            if (app.getService().redState == BluetoothProfile.STATE_CONNECTED) {
                ContextCompat.registerReceiver(requireContext(), stateReceiver, IntentFilters.gattDisconnectedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(requireContext(), stateReceiver, IntentFilters.gattDisconnectedRedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            if (app.getService().redAddress != null) {
                app.getService().markDeviceDisconnected(app.getService().redAddress);
            }
        }

        // The type-read filter is registered for every role, before startSearch, so a quick type
        // report is not missed.
        ContextCompat.registerReceiver(requireContext(), stateReceiver, IntentFilters.deviceTypeReadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startRotationAnimation();
        nextStepButton.setVisibility(View.INVISIBLE);

        connectionStateTitle.setText(R.string.searching_for_device);
        startSearch();
    }

    /**
     * Shows the grey connecting state and locks both buttons, then hands selectedAddress to
     * connectListener, which must already be set. The cast needs loading_animation to be an
     * animation-list drawable.
     */
    private void onConnectClick(View view) {
        positiveButton.setClickable(false);
        positiveButton.setBackgroundDrawableColor(ResourcesCompat.getColor(getResources(), R.color.findair_grey, null));
        positiveButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_grey_light, null));
        positiveButton.setText(R.string.status_connecting);
        positiveButton.setButtonIcon(R.drawable.loading_animation);
        AnimationDrawable animationDrawable = (AnimationDrawable) positiveButton.getButtonIcon();
        DrawableCompat.setTint(animationDrawable, ResourcesCompat.getColor(getResources(), R.color.findair_grey_light, null));
        animationDrawable.start();
        negativeButton.setClickable(false);

        connecting = true;
        connectListener.onConnect(selectedAddress);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick either search again or continue.
     */
    private void showUnknownDeviceDialog(IntentFilters.InhalerType type, View view) {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.continue_with_unknown_device)
                .setMessage(R.string.continue_with_unknown_device_description)
                .setIcon(R.drawable.ic_alert)
                .setTextGravity(Gravity.START)
                .setCancelable(false)
                .setNegativeButton(R.string.search_again, (dialog) -> onSearchAgainDialog(dialog))
                .setPositiveButton(R.string.continue_, (dialog) -> onContinueDialog(type, dialog))
                .show();
    }

    /**
     * The reported type is passed on, not the expected one, together with the selected address.
     */
    private void onContinueDialog(IntentFilters.InhalerType type, AlertDialogBuilder dialog) {
        unknownDeviceListener.onUnknownDeviceConnect(type, selectedAddress);
        dialog.dismiss();
    }

    private void onSearchAgainDialog(AlertDialogBuilder dialog) {
        resetSearch();
        dialog.dismiss();
    }

    private void onSearchAgainClick(View view) {
        resetSearch();
    }

    /**
     * Stops scanning, cancels any pending timeout and reports the outcome. For example, a device
     * that was selected but never confirmed gives (true, its address, savedAddress, true).
     */
    private void releaseResources() {
        // app is set only by initFields, so an early destroy skips the scan call.
        if (app != null) {
            app.getService().getBleManager().restartScan(null, false, true, null);
        }
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        if (resultListener != null) {
            resultListener.onResult(deviceSelected, selectedAddress, savedAddress, !connecting);
        }
    }

    private void bindViews(View view) {
        // Pads the background by the status bar height, so content starts below it.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.background), (v, windowInsets) -> {
            Insets statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), statusBar.top, v.getPaddingRight(), v.getPaddingBottom());
            return windowInsets;
        });
        nextStepButton = view.findViewById(R.id.next_connection_step_button);
        // The bottom margin is the system-bar inset plus 16 dp; for example, a 48 px bar gives 48
        // px plus 16 dp converted to pixels.
        ViewCompat.setOnApplyWindowInsetsListener(nextStepButton, (v, windowInsets) -> {
            Insets navBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            marginLayoutParams.bottomMargin = navBar.bottom + ViewUtils.dpToPx(requireContext(), 16);
            v.setLayoutParams(marginLayoutParams);
            return windowInsets;
        });
        negativeButton = view.findViewById(R.id.device_found_negative_button);
        ViewCompat.setOnApplyWindowInsetsListener(negativeButton, (v, windowInsets) -> {
            Insets navBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            marginLayoutParams.bottomMargin = navBar.bottom;
            v.setLayoutParams(marginLayoutParams);
            return windowInsets;
        });

        ImageView image = view.findViewById(R.id.connect_device_image);
        // The illustration follows the expected type from the arguments, not any reported type.
        switch (deviceType) {
            case PMDI:
                image.setImageResource(R.drawable.ic_connect_pmdi);
                break;
            case ELLIPTA:
                image.setImageResource(R.drawable.ic_connect_ellipta);
                break;
            case TURBUHALER:
                image.setImageResource(R.drawable.ic_connect_turbuhaler);
                break;
            case EASYHALER:
                image.setImageResource(R.drawable.ic_connect_easyhaler);
                break;
            case DISKUS:
                image.setImageResource(R.drawable.ic_connect_diskus);
                break;
        }

        backgroundLayout = view.findViewById(R.id.background);
        searchingLayout = view.findViewById(R.id.searching_for_device_layout);
        foundLayout = view.findViewById(R.id.device_found_layout);
        connectionStateTitle = view.findViewById(R.id.connection_state_title);
        connectionStateDescription = view.findViewById(R.id.connection_state_description);
        foundTitle = view.findViewById(R.id.device_found_title);
        foundDescription = view.findViewById(R.id.device_found_description);
        deviceNameText = view.findViewById(R.id.device_name);
        deviceAddressText = view.findViewById(R.id.device_address);
        positiveButton = view.findViewById(R.id.device_found_positive_button);

        rotationImage1 = view.findViewById(R.id.rotation1);
        rotationImage2 = view.findViewById(R.id.rotation2);
        rotationImage3 = view.findViewById(R.id.rotation3);
        deviceIcon = view.findViewById(R.id.device_icon);
    }

    /**
     * All three rings turn about their own centre, at one turn per 1 s, 3 s and 2 s, and repeat
     * forever, so they drift apart while they spin.
     */
    private void startRotationAnimation() {
        // Create an animation for rotation
        RotateAnimation anim1 = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setDuration(1000);
        anim1.setInterpolator(new LinearInterpolator());
        anim1.setRepeatCount(Animation.INFINITE);

        RotateAnimation anim2 = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setDuration(3000);
        anim2.setInterpolator(new LinearInterpolator());
        anim2.setRepeatCount(Animation.INFINITE);

        RotateAnimation anim3 = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim3.setDuration(2000);
        anim3.setInterpolator(new LinearInterpolator());
        anim3.setRepeatCount(Animation.INFINITE);

        rotationImage1.setVisibility(View.VISIBLE);
        rotationImage2.setVisibility(View.VISIBLE);
        rotationImage3.setVisibility(View.VISIBLE);
        rotationImage1.startAnimation(anim1);
        rotationImage2.startAnimation(anim2);
        rotationImage3.startAnimation(anim3);
    }

    /**
     * Clearing the animations and hiding the rings leaves the failure screen without any motion.
     */
    private void stopRotationAnimation() {
        rotationImage1.clearAnimation();
        rotationImage2.clearAnimation();
        rotationImage3.clearAnimation();
        rotationImage1.setVisibility(View.INVISIBLE);
        rotationImage2.setVisibility(View.INVISIBLE);
        rotationImage3.setVisibility(View.INVISIBLE);
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setUnknownDeviceListener(UnknownDeviceListener unknownDeviceListener) {
        this.unknownDeviceListener = unknownDeviceListener;
    }

    public interface ResultListener {
        /**
         * notConnecting is true unless the user tapped connect before the fragment was destroyed.
         */
        void onResult(boolean deviceSelected, String address, String savedAddress, boolean notConnecting);
    }

    public interface ConnectListener {
        void onConnect(String deviceAddress);
    }

    public interface UnknownDeviceListener {
        void onUnknownDeviceConnect(IntentFilters.InhalerType deviceType, String deviceAddress);
    }
}
