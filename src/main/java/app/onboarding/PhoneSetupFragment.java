/*
 * Runs a checklist screen where the user turns on Bluetooth, location and network, and grants the
 * Bluetooth, fine and background location and notification permissions and the
 * battery-optimization exemption; Continue is enabled only while
 * SettingsCheckViewModel.allSettingsReady() is true. onCreateView binds the views, and
 * onViewCreated creates the view model and wires the click handlers, hiding the rows the running
 * API level does not need. onResume restyles every row from the current state, schedules a recheck
 * one second later, and registers the Bluetooth and location receivers and a network callback, all
 * of which onPause removes again. Between resumes those live listeners restyle single rows.
 * Permission requests go through activity-result launchers whose callbacks offer an app-settings
 * dialog once the system will no longer prompt.
 */
package app.onboarding;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.form.AlertDialogBuilder;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.SettingsCheckViewModel;
import eu.soltavia.utils.ViewUtils;

import java.util.Map;

public class PhoneSetupFragment extends Fragment {

    /**
     * Status labels for the three device settings; each is both the row's tap target and the text
     * that applyDoneStyle and applyActionStyle rewrite.
     */
    private TextView bluetoothButton;
    private TextView locationButton;
    private TextView connectivityButton;

    /**
     * Row container hidden in setupClickListeners below API 31, where Bluetooth needs no runtime
     * permission.
     */
    private LinearLayoutCompat bluetoothPermissionLayout;
    private TextView bluetoothPermissionButton;

    private TextView locationPermissionButton;
    /**
     * Row container hidden below API 29, the first level with background location.
     */
    private LinearLayoutCompat backgroundLocationLayout;
    private TextView backgroundLocationButton;

    /**
     * Notification row, hidden below API 33; the battery-optimization row below it is hidden below
     * API 23.
     */
    private LinearLayoutCompat notificationsPermissionLayout;
    private TextView notificationsButton;
    private LinearLayoutCompat ignoreOptimizationsLayout;
    private TextView ignoreOptimizationsButton;

    private FindAirButton continueButton;

    /**
     * Created in onViewCreated, so every handler and lifecycle callback here expects the view to
     * exist. It answers each state query, enables Bluetooth and opens the system settings screens.
     */
    private SettingsCheckViewModel permissionState;

    private ContinueListener continueListener;

    /**
     * True only when the Bluetooth row itself asked for permissions, so a grant goes straight on
     * to enabling Bluetooth. The permission row clears it, so a grant from that row changes only
     * the permission.
     */
    private Boolean pendingBluetoothRequest = false;

    /**
     * Set just before the battery-optimization screen opens and cleared in every onResume. onStop,
     * which runs as the system screen covers this one, shows the instruction toast only while it
     * is still true.
     */
    private boolean returnedFromSettings = false;

    /**
     * Bound to the main looper so the delayed refreshStatus runs on the UI thread; onPause drops
     * all of its pending posts.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    // receiver for Bluetooth state changes
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's extras are not read; the view model is asked for the current state.
            // On enable, Continue follows allSettingsReady; on disable, Continue is switched off
            // directly.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                boolean enabled = permissionState.isBluetoothEnabled();
                if (enabled) {
                    applyDoneStyle(bluetoothButton);
                    continueButton.setEnabled(permissionState.allSettingsReady());
                } else {
                    applyActionStyle(bluetoothButton);
                    continueButton.setEnabled(false);
                }
            }
        }
    };

    // receiver para cambios en State de location
    private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same pattern as the Bluetooth receiver: the view model is asked again rather than
            // trusting the intent, and only this one action changes the row.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                boolean enabled = permissionState.isLocationEnabled();
                if (enabled) {
                    applyDoneStyle(locationButton);
                    continueButton.setEnabled(permissionState.allSettingsReady());
                } else {
                    applyActionStyle(locationButton);
                    continueButton.setEnabled(false);
                }
            }
        }
    };

    // update UI immediately when network status changes
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Network callbacks arrive on a thread other than the main one, so the restyle is
            // posted with runOnUiThread. The connected state is rechecked because one network
            // appearing does not by itself decide it.
            if (permissionState.isNetworkConnected()) {
                requireActivity().runOnUiThread(this::onConnected);
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Losing one network turns the row back to the action style only when the view model
            // reports no connection left, e.g. Wi-Fi dropping while mobile data stays up leaves
            // the row at Done.
            if (!permissionState.isNetworkConnected()) {
                requireActivity().runOnUiThread(this::onDisconnected);
            }
        }

        private void onConnected() {
            applyDoneStyle(connectivityButton);
            continueButton.setEnabled(permissionState.allSettingsReady());
        }

        private void onDisconnected() {
            applyActionStyle(connectivityButton);
            continueButton.setEnabled(false);
        }
    };

    // 1) Bluetooth Permission Launcher
    private final ActivityResultLauncher<String[]> bluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onBluetoothPermissionResult
    );

    // 2) Fine location permission Launcher
    private final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onLocationPermissionResult
    );

    // 3) background location permission Launcher
    private final ActivityResultLauncher<String> backgroundLocationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onBackgroundLocationResult
    );

    // 4) notifications permission Launcher
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onNotificationsPermissionResult
    );


    //region Actions
    private void onBluetoothClicked(View view) {
        // Does nothing while Bluetooth is already on. On API 31+ with permissions missing, it
        // requests scan and connect and marks the request pending, so that
        // onBluetoothPermissionResult enables Bluetooth once both are granted.
        if (!permissionState.isBluetoothEnabled()) {
            if (!permissionState.isBluetoothPermissionGranted()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Bluetooth permissions are requested at runtime on API 31+
                    pendingBluetoothRequest = true;
                    bluetoothPermissionLauncher.launch(new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    });
                }
            } else {
                // The permissions are already held, so the view model enables Bluetooth at once.
                permissionState.enableBluetooth();
            }
        }
    }

    private void onBluetoothPermissionClicked(View view) {
        if (!permissionState.isBluetoothPermissionGranted()) {
            // Cleared so that a grant from this row updates only the permission row and leaves
            // Bluetooth as it is.
            pendingBluetoothRequest = false;
            bluetoothPermissionLauncher.launch(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            });
        }
    }

    private void onLocationClicked(View view) {
        if (!permissionState.isLocationEnabled()) {
            // The location switch is a system setting, not a permission, so the view model opens
            // the settings screen.
            permissionState.openLocationSettings();
        }
    }

    private void onLocationPermissionClicked(View view) {
        if (!permissionState.isFineLocationGranted()) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void onBackgroundLocationClicked(View view) {
        if (!permissionState.isBackgroundLocationGranted()) {
            // Requested through its own launcher. If denied, onBackgroundLocationResult either
            // offers settings or asks again for fine location.
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    private void onConnectivityClicked(View view) {
        // Connectivity cannot be changed from here, so the view model opens the internet settings
        // screen.
        if (!permissionState.isNetworkConnected()) {
            permissionState.openInternetSettings();
        }
    }

    private void onNotificationsClicked(View view) {
        if (!permissionState.isNotificationGranted()) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void onIgnoreOptimizationsClicked(View view) {
        if (!permissionState.isBatteryOptimizationDisabled()) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package URI names this app, so the system request concerns it directly.
            intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
            // Set before leaving, so onStop can show the toast that explains the system screen.
            returnedFromSettings = true;
            requireContext().startActivity(intent);
        }
    }

    private void onContinueClicked(View view) {
        // The host must have called setContinueListener; this call has no null check.
        continueListener.onContinue();
    }
    //endregion

    //region UI methods
    private void refreshStatus() {
        // Only the battery row and Continue are rechecked, because no receiver or callback in this
        // class reports that exemption changing. It runs once, one second after each onResume.
        if (permissionState.isBatteryOptimizationDisabled()) {
            applyDoneStyle(ignoreOptimizationsButton);
        } else {
            applyActionStyle(ignoreOptimizationsButton);
        }
        continueButton.setEnabled(permissionState.allSettingsReady());
    }

    private void bindViews(View view) {
        continueButton = view.findViewById(R.id.continue_button);
        bluetoothButton = view.findViewById(R.id.bluetooth_button);
        locationButton = view.findViewById(R.id.location_button);
        connectivityButton = view.findViewById(R.id.connectivity_button);
        bluetoothPermissionButton = view.findViewById(R.id.bluetooth_permission_button);
        locationPermissionButton = view.findViewById(R.id.location_permission_button);
        backgroundLocationButton = view.findViewById(R.id.background_location_permission_button);
        notificationsButton = view.findViewById(R.id.notifications_permission_button);
        ignoreOptimizationsButton = view.findViewById(R.id.ignore_optimizations_button);
        bluetoothPermissionLayout = view.findViewById(R.id.bluetooth_permission_layout);
        notificationsPermissionLayout = view.findViewById(R.id.notifications_permission_layout);
        ignoreOptimizationsLayout = view.findViewById(R.id.ignore_optimizations_layout);
        backgroundLocationLayout = view.findViewById(R.id.background_location_permission_layout);

        // continue button (bottom) avoids nav bar
        ViewCompat.setOnApplyWindowInsetsListener(continueButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                // The cast expects the parent layout to give the button MarginLayoutParams.
                // setLayoutParams is called again so the changed margin takes effect in the next
                // layout.
                ViewGroup.MarginLayoutParams uiMargin = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                uiMargin.bottomMargin = sysBars.bottom + ViewUtils.dpToPx(requireContext(), 16);
                v.setLayoutParams(uiMargin);

                return insets;
            }
        });
    }

    private void setupClickListeners() {
        continueButton.setOnClickListener(this::onContinueClicked);
        // Sets the first enabled state before any onResume; onResume and the listeners then keep
        // it current.
        continueButton.setEnabled(permissionState.allSettingsReady());
        // Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Bluetooth permissions only needed for API 31+
            bluetoothPermissionButton.setOnClickListener(this::onBluetoothPermissionClicked);
        } else {
            // Below API 31, hide the Bluetooth permissions
            bluetoothPermissionLayout.setVisibility(View.GONE);
        }
        // The Bluetooth row is wired on every API level, but below API 31 its handler only acts
        // once the view model reports the permission as held.
        bluetoothButton.setOnClickListener(this::onBluetoothClicked);
        // Location
        locationPermissionButton.setOnClickListener(this::onLocationPermissionClicked);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ACCESS_BACKGROUND_LOCATION available since API 29
            backgroundLocationButton.setOnClickListener(this::onBackgroundLocationClicked);
        } else {
            // Hidden rows are still restyled by onResume; styling never changes visibility.
            backgroundLocationLayout.setVisibility(View.GONE);
        }
        locationButton.setOnClickListener(this::onLocationClicked);
        // Connectivity
        connectivityButton.setOnClickListener(this::onConnectivityClicked);
        // Notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission only needed for API 33+
            notificationsButton.setOnClickListener(this::onNotificationsClicked);
        } else {
            // Below API 33 the notification row is hidden and has no click handler.
            notificationsPermissionLayout.setVisibility(View.GONE);
        }
        // Optimizations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Battery optimizations exist since API 23
            ignoreOptimizationsButton.setOnClickListener(this::onIgnoreOptimizationsClicked);
        } else {
            // Below API 23 the battery row is hidden and its handler is never set.
            ignoreOptimizationsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Marks a row finished: green Done text, a tick at the start edge, and the label stops taking
     * taps.
     */
    private void applyDoneStyle(TextView tv) {
        tv.setText(getString(R.string.done));
        // With clickable off, touches no longer trigger the row's click handler; applyActionStyle
        // turns it back on.
        tv.setClickable(false);
        tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_green, requireContext().getTheme()));
        // Add the check icon
        Drawable check = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tick_bold, requireContext().getTheme());
        // setCompoundDrawablesRelative draws with the drawable's own bounds, so they are set to
        // its intrinsic size first; if the drawable cannot be loaded, the row shows the text
        // without the tick.
        if (check != null) {
            check.setBounds(0, 0, check.getIntrinsicWidth(), check.getIntrinsicHeight());
            tv.setCompoundDrawablesRelative(check, null, null, null);
        }
    }

    private void applyActionStyle(TextView tv) {
        String text = getString(R.string.set_now);
        SpannableString spannable = new SpannableString(text);
        // The underline covers the whole string, from index 0 to its length.
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannable);
        tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_blue_light, requireContext().getTheme()));
        // Clears any tick left from an earlier applyDoneStyle on the same label.
        tv.setCompoundDrawablesRelative(null, null, null, null);
        tv.setClickable(true);
    }

    private void registerReceivers() {
        // To receive Bluetooth state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every resume and removed on every pause. The calls must stay paired, since
        // unregisterReceiver throws for a receiver that is not registered.
        requireContext().registerReceiver(bluetoothStateReceiver, filter);

        // To receive Location state changes
        IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The filter holds two actions, but the receiver reacts only to PROVIDERS_CHANGED_ACTION.
        locationFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        // ContextCompat.registerReceiver takes an explicit export flag for the receiver.
        ContextCompat.registerReceiver(
                requireContext(),
                locationStateReceiver,
                locationFilter,
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void registerNetworkCallback() {
        // To receive Connection state changes
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        // The request matches any network with internet capability, so onAvailable and onLost fire
        // once per matching network.
        permissionState.getConnectivityManager().registerNetworkCallback(networkRequest, networkCallback);
    }
    //endregion

    //region System alerts methods
    private void openSettingsFromBluetoothDialog(Intent intent, AlertDialogBuilder builder) {
        // Same shape as the other three openSettingsFrom helpers: start the app-details intent,
        // then dismiss the dialog that offered it.
        startActivity(intent);
        builder.dismiss();
    }

    private void onBluetoothPermissionResult(Map<String, Boolean> permissions) {
        // A single false in the map counts as a denial, even if the other permission was granted.
        if (permissions.containsValue(false)) {
            boolean showScanRationale = shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN);
            boolean showConnectRationale = shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
            // the user denied and marked "don't ask again"
            if (!showScanRationale || !showConnectRationale) {
                // If either permission can no longer be prompted for, the pending enable is
                // dropped and a dialog offers the app's settings page. If both can still be
                // prompted, nothing happens until the next tap.
                pendingBluetoothRequest = false;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                intent.setData(uri);

                AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
                builder.setTitle(getString(R.string.bluetooth_permission_denied))
                        .setMessage(getString(R.string.bluetooth_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> {
                            openSettingsFromBluetoothDialog(intent, dialog);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        } else if (pendingBluetoothRequest) {
            // Both permissions are granted and the request came from the Bluetooth row, so
            // Bluetooth is enabled and the flag is reset so that a later grant does not enable it
            // again.
            permissionState.enableBluetooth();
            pendingBluetoothRequest = false;
        }
    }

    private void openSettingsFromLocationDialog(Intent intent, AlertDialogBuilder builder) {
        startActivity(intent);
        builder.dismiss();
    }

    private void onLocationPermissionResult(boolean isGranted) {
        if (!isGranted) {
            // After a denial, a false rationale means the system will no longer show its prompt,
            // so the only route left is the app settings page; a true rationale ends here with
            // nothing more shown.
            boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            // the user denied and marked "don't ask again"
            if (!shouldShow) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                intent.setData(uri);

                AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
                builder.setTitle(getString(R.string.location_permission_denied))
                        .setMessage(getString(R.string.location_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> {
                            openSettingsFromLocationDialog(intent, dialog);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        }
    }

    private void openSettingsFromBackgroundLocationDialog(Intent intent, AlertDialogBuilder builder) {
        startActivity(intent);
        builder.dismiss();
    }

    /**
     * Denial gives the same settings dialog as fine location when no rationale can be shown.
     */
    private void onBackgroundLocationResult(boolean isGranted) {
        if (!isGranted) {
            boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // the user denied and marked "don't ask again"
            if (!shouldShow) {
                // go directly to Settings > App info
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                intent.setData(uri);

                AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
                builder.setTitle(getString(R.string.background_location_permission_denied))
                        .setMessage(getString(R.string.background_location_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> {
                            openSettingsFromBackgroundLocationDialog(intent, dialog);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            } else {
                // When a rationale is still allowed, the flow asks for fine location instead,
                // which Android requires before background location can be granted.
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    private void openSettingsFromNotificationsDialog(Intent intent, AlertDialogBuilder builder) {
        startActivity(intent);
        builder.dismiss();
    }

    private void onNotificationsPermissionResult(boolean isGranted) {
        if (!isGranted) {
            // Same rule as the other permissions: no rationale after a denial means only the
            // settings page can change it.
            boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            // the user denied and marked "don't ask again"
            if (!shouldShow) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                intent.setData(uri);

                AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
                builder.setTitle(getString(R.string.notifications_permission_denied))
                        .setMessage(getString(R.string.notifications_permission_denied_description))
                        .setPositiveButton(getString(R.string.go_to_settings), dialog -> {
                            openSettingsFromNotificationsDialog(intent, dialog);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
        }
    }
    //endregion

    //region Override methods
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_phone_set_up, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The factory's create builds a new instance on every call rather than fetching one from a
        // ViewModelStore, so each view creation gets its own. It must exist before
        // setupClickListeners reads allSettingsReady.
        permissionState = new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()).create(SettingsCheckViewModel.class);
        setupClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every return, so the toast in onStop appears only when leaving started with the
        // battery-optimization tap.
        returnedFromSettings = false;
        // set status to view when it resumes
        if (permissionState.isBluetoothPermissionGranted()) {
            applyDoneStyle(bluetoothPermissionButton);
        } else {
            applyActionStyle(bluetoothPermissionButton);
        }

        if (permissionState.isBluetoothEnabled()) {
            applyDoneStyle(bluetoothButton);
        } else {
            applyActionStyle(bluetoothButton);
        }

        if (permissionState.isFineLocationGranted()) {
            applyDoneStyle(locationPermissionButton);
        } else {
            applyActionStyle(locationPermissionButton);
        }

        if (permissionState.isBackgroundLocationGranted()) {
            applyDoneStyle(backgroundLocationButton);
        } else {
            applyActionStyle(backgroundLocationButton);
        }

        if (permissionState.isLocationEnabled()) {
            applyDoneStyle(locationButton);
        } else {
            applyActionStyle(locationButton);
        }

        if (permissionState.isNetworkConnected()) {
            applyDoneStyle(connectivityButton);
        } else {
            applyActionStyle(connectivityButton);
        }

        if (permissionState.isNotificationGranted()) {
            applyDoneStyle(notificationsButton);
        } else {
            applyActionStyle(notificationsButton);
        }

        if (permissionState.isBatteryOptimizationDisabled()) {
            applyDoneStyle(ignoreOptimizationsButton);
        } else {
            applyActionStyle(ignoreOptimizationsButton);
        }
        // Continue is evaluated once every row is styled from the same fresh state.
        continueButton.setEnabled(permissionState.allSettingsReady());

        // in 1000ms
        refreshHandler.postDelayed(() -> {
            // The battery exemption is checked again a second after resuming, because its state
            // may not be settled on return from the system screen; the other rows have live
            // listeners instead.
            refreshStatus();
        }, 1000);

        // Registered on each resume and removed in onPause, so changes made while the screen is
        // visible, e.g. Bluetooth switched off from the quick settings panel, update the rows
        // straight away.
        registerReceivers();
        registerNetworkCallback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after onPause, so the receivers and callback are already unregistered; only the
        // toast depends on the flag.
        if (returnedFromSettings) {
            Toast.makeText(
                    requireContext(),
                    getString(R.string.disable_battery_optimizations_instruction),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending post, which here is the delayed refreshStatus.
        refreshHandler.removeCallbacksAndMessages(null);
        requireContext().unregisterReceiver(bluetoothStateReceiver);
        requireContext().unregisterReceiver(locationStateReceiver);
        // Balances registerNetworkCallback from onResume; both use the same callback object, so
        // one registration is removed per pause.
        permissionState.getConnectivityManager().unregisterNetworkCallback(networkCallback);
    }
    //endregion

    public void setContinueListener(ContinueListener continueListener) {
        // Must be set before Continue is tapped, since onContinueClicked calls it without a check.
        this.continueListener = continueListener;
    }

    public interface ContinueListener {
        void onContinue();
    }
}
