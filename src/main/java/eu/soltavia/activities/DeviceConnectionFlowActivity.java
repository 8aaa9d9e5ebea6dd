/*
 * Hosts a step-by-step flow that links an inhaler device to one of two slots. The steps are device
 * type, variant and tutorial, then the later steps run by ConnectionStepListener, and last a
 * license check that opens configuration. Each step adds its fragment over the hidden previous one
 * on the back stack. Chosen values live in fields here, and a second set of pending fields holds
 * the type, variant, medication and slot picked for an unrecognised device. usingSecondary selects
 * which set proceedToConfiguration and saveDeviceAddress read, and package-level static accessors
 * let the helper listener and callbacks read and write this state. The activity also handles the
 * location-permission answer and re-initialises the search screen once permission is present.
 */
package eu.soltavia.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.models.nosql.MessageDO;
import com.google.firebase.analytics.FirebaseAnalytics;

import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.entities.ApiError;
import eu.soltavia.entities.premium.License;
import eu.soltavia.entities.premium.Premium;
import eu.soltavia.services.MainService;
import eu.soltavia.utils.IntentFilters.UserRole;
import eu.soltavia.utils.IntentFilters.InhalerColor;
import eu.soltavia.utils.IntentFilters.InhalerType;

import app.form.AlertDialogBuilder;

import onboarding.ConfigurationFragment;
import app.onboarding.DeviceSelectFragment;
import app.onboarding.DeviceVariantFragment;
import app.onboarding.SearchingForDeviceFragment;
import app.onboarding.DeviceTutorialFragment;

import app.data.BleConnectionManager;
import app.data.DataSyncManager;
import app.data.PremiumManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DeviceConnectionFlowActivity extends AppCompatActivity
{
    private MainApplication application;
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;
    private FindAirNavigationBar navigationBar;
    /**
     * Choices made in the first steps. importance comes from the launching intent; deviceType and
     * deviceVariant are set by the type and variant screens.
     */
    private InhalerType deviceType = null;
    private InhalerColor deviceVariant = null;
    /**
     * Read from the intent extra; -1 when the extra is absent.
     */
    private int medicationId = -1;
    private UserRole importance = null;
    /**
     * Values for a device other than the one chosen first; they are read only while usingSecondary
     * is true.
     */
    private InhalerType pendingDeviceType = null;
    private InhalerColor pendingDeviceVariant = null;
    private int pendingMedicationId = -1;
    private UserRole pendingImportance = null;
    /**
     * Address of the device being linked; the license check compares it with each license code.
     */
    private String deviceAddress = null;
    private FragmentManager fragmentManager;
    /**
     * Chooses the pending values over the original ones when saving the device.
     */
    private boolean usingSecondary = false;
    /**
     * Registered as a field initialiser so registration happens before the activity starts, as the
     * result API requires; results arrive in handleActivityResult.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleActivityResult
        );

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Edge-to-edge is enabled before super.onCreate; the bar's top margin is later taken from
        // the status-bar insets in setupNavigationBar.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_connection_flow);
        application = (MainApplication)getApplication();
        preferences = getSharedPreferences("findairPrefs", MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(this);
        medicationId = getIntent().getIntExtra("eu.soltavia.medicationIdExtra", -1);
        // Null if the extra is missing. In that case proceedToConfiguration falls to the secondary
        // keys, and saveDeviceAddress writes nothing when usingSecondary is false.
        importance = (UserRole)getIntent().getSerializableExtra("eu.soltavia.deviceImportanceExtra");
        setupNavigationBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled. Both fine and coarse location must be granted; otherwise
        // a warning offers the settings page.
        if(requestCode == 0)
        {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                // The last fragment in the list is taken as the one on screen; only a search
                // screen is re-initialised.
                List<Fragment> fragments = fragmentManager.getFragments();
                if(!fragments.isEmpty() && fragments.get(fragments.size() - 1) instanceof SearchingForDeviceFragment)
                    ((SearchingForDeviceFragment)fragments.get(fragments.size() - 1)).initFields();
            }
            else
                showLocationWarning();
        }
    }

    private void setupNavigationBar()
    {
        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackButtonClicked);
        // Sets the bar's top margin to the status-bar inset, so a 24 px status bar gives a 24 px
        // margin. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(
            navigationBar,
            new OnApplyWindowInsetsListener()
            {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets)
                {
                    Insets topPadding = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                    marginParams.topMargin = topPadding.top;
                    view.setLayoutParams(marginParams);
                    return insets;
                }
            }
        );
        // Showing the first step here makes it part of every onCreate.
        showFirstStep();
    }

    private void showFirstStep()
    {
        DeviceSelectFragment typeFragment = new DeviceSelectFragment();
        typeFragment.setOnDeviceSelectedListener(deviceType -> onDeviceTypeSelected(typeFragment, deviceType));
        // fragmentManager is assigned here, before any other step, the helper listener or the
        // permission handlers use it.
        fragmentManager = getSupportFragmentManager();
        // No back-stack entry for the first screen, so back from it has no fragment entry to pop.
        fragmentManager.beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                typeFragment
            ).commit();
    }

    /**
     * Stores the type, logs it, and opens the variant screen with the type as its argument.
     */
    private void onDeviceTypeSelected(DeviceSelectFragment typeFragment, InhalerType type)
    {
        deviceType = type;
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("device_type", type.label);
        analytics.logEvent("select_device_type", analyticsBundle);
        DeviceVariantFragment variantFragment = new DeviceVariantFragment();
        variantFragment.setVariantListener(variant -> onVariantSelected(variantFragment, variant));
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putSerializable("eu.soltavia.deviceTypeExtra", type);
        variantFragment.setArguments(fragmentBundle);
        fragmentManager.beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                variantFragment
            ).hide(typeFragment).addToBackStack(null).commit();
    }

    /**
     * Stores the variant and opens the tutorial; its ConnectionStepListener continues the flow
     * from there.
     */
    private void onVariantSelected(DeviceVariantFragment variantFragment, InhalerColor variant)
    {
        deviceVariant = variant;
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("device_variant", variant.label);
        analytics.logEvent("select_device_variant", analyticsBundle);
        DeviceTutorialFragment tutorialFragment = new DeviceTutorialFragment();
        tutorialFragment.setListener(new ConnectionStepListener(this, tutorialFragment));
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putSerializable("eu.soltavia.deviceTypeExtra", deviceType);
        tutorialFragment.setArguments(fragmentBundle);
        fragmentManager.beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                tutorialFragment
            ).hide(variantFragment).addToBackStack(null).commit();
    }

    // Moves the session data kept for one slot into the other one.
    private void swapSessionData(UserRole from, UserRole to)
    {
        // Reached through swapSessionDataFor from ConnectionStepListener.onMedicationSelected,
        // with from as the newly chosen slot and to as the flow's importance.
        MainService service = application.getService();
        BleConnectionManager bleManager = service.getBleManager();
        // From PRIMARY to SECONDARY, the primary slot takes the secondary slot's address, state,
        // retries left, connection and characteristics. The secondary slot is reset to null,
        // state 0, 10 retries and a new empty map, and the other branch mirrors this. Equal or
        // null arguments change nothing.
        if(from == UserRole.PRIMARY && to == UserRole.SECONDARY)
        {
            service.primaryAddress = service.redAddress;
            service.redAddress = null;
            service.primaryState = service.redState;
            service.redState = 0;
            service.setPrimaryRetriesLeft(service.getRedRetriesLeft());
            service.setRedRetriesLeft(10);
            bleManager.gattAlt = bleManager.gatt;
            bleManager.gatt = null;
            bleManager.primaryCharacteristics = bleManager.secondaryCharacteristics;
            bleManager.secondaryCharacteristics = new HashMap<>();
        }
        else if(from == UserRole.SECONDARY && to == UserRole.PRIMARY)
        {
            service.redAddress = service.primaryAddress;
            service.primaryAddress = null;
            service.redState = service.primaryState;
            service.primaryState = 0;
            service.setRedRetriesLeft(service.getPrimaryRetriesLeft());
            service.setPrimaryRetriesLeft(10);
            bleManager.gatt = bleManager.gattAlt;
            bleManager.gattAlt = null;
            bleManager.secondaryCharacteristics = bleManager.primaryCharacteristics;
            bleManager.primaryCharacteristics = new HashMap<>();
        }
    }

    /**
     * Asks the premium manager about deviceAddress; the answer comes back in onLicenseChecked
     * together with the caller's callback.
     */
    private void checkLicense(ValidationCallback callback)
    {
        PremiumManager premiumManager = PremiumManager.getInstance(this);
        premiumManager.verifyLicense(deviceAddress, (premium, apiError) -> onLicenseChecked(callback, premium, apiError));
    }

    /**
     * The outcome follows from the answer. A matching license calls onSuccess and opens
     * configuration. A premium with no match, a 401, or neither premium nor error calls onFailure.
     * Any other error shows a dialog.
     */
    private void onLicenseChecked(ValidationCallback callback, Premium premium, ApiError apiError)
    {
        if(premium != null && premium.licenses != null)
        {
            for(License license : premium.licenses)
            {
                // A license matches when its code equals deviceAddress, the premium reports
                // Bluetooth available, and its isActive() date lies after now; an isActive() date
                // of yesterday fails.
                if(license.code.equals(deviceAddress) && premium.isBluetoothAvailable() && premium.isActive().after(new Date()))
                {
                    // In the unknown-device branch the bar was made visible by the variant step,
                    // so it is hidden again before configuration.
                    if(usingSecondary)
                        navigationBar.setVisibility(View.GONE);
                    callback.onSuccess();
                    proceedToConfiguration();
                    // Returning ends the loop, so onFailure below runs only when no license
                    // matched, including when the list is empty.
                    return;
                }
            }
            callback.onFailure();
        }
        else if(apiError != null)
        {
            // 401 counts as a plain failure, with no dialog.
            if(apiError.statusCode == 401)
                callback.onFailure();
            else
            {
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
                // Codes 1, 2 and 500 each set a title, a message and buttons; the dialog below is
                // created and shown for every error code except 401.
                switch(apiError.statusCode)
                {
                    case 1:
                        dialogBuilder.setTitle(R.string.attention);
                        dialogBuilder.setMessage(R.string.device_not_found_in_database);
                        // Send reports the device address to support and closes the activity.
                        dialogBuilder.setPositiveButton(getResources().getString(R.string.send), this::sendDeviceNotFoundMessage);
                        break;
                    case 2:
                        dialogBuilder.setTitle(R.string.device_already_linked);
                        dialogBuilder.setMessage(R.string.device_already_linked_description);
                        // Search again reports failure to the callback, which resets the search or
                        // the medication step, and then closes the dialog.
                        dialogBuilder.setNeutralButton(R.string.search_again, builder -> confirmSearchAgain(callback, builder));
                        dialogBuilder.setNegativeButton(R.string.exit, this::dismissAndExit);
                        break;
                    case 500:
                        dialogBuilder.setTitle(R.string.no_internet_connection);
                        dialogBuilder.setMessage(R.string.connection_neccessary_for_device_data);
                        dialogBuilder.setNeutralButton(R.string.ok, this::dismissAndClose);
                        break;
                }
                Dialog dialog = dialogBuilder.create();
                // A touch outside cannot dismiss it, so the dialog closes through its buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
        else
            callback.onFailure();
    }

    private void sendDeviceNotFoundMessage(AlertDialogBuilder builder)
    {
        MessageDO message = new MessageDO();
        // The message text is a formatted resource string holding deviceAddress.
        message.setMsg(getResources().getString(R.string.device_mac_address, deviceAddress));
        // Stored as epoch milliseconds converted to double.
        message.setDate((double)new Date().getTime());
        message.setSupport(true);
        message.setToAnswer(true);
        // The completion callback does nothing, so finishing below does not depend on the save's
        // result.
        new DataSyncManager(application).saveMessage(message, DeviceConnectionFlowActivity::onMessageSent);
        builder.dismiss();
        finish();
    }

    // The result of sending the message is not handled.
    private static void onMessageSent(MessageDO message) {}

    /**
     * Static because it uses only its arguments; the failure is reported first, then the dialog
     * closes.
     */
    private static void confirmSearchAgain(ValidationCallback callback, AlertDialogBuilder builder)
    {
        callback.onFailure();
        builder.dismiss();
    }

    /**
     * OK handler for the no-connection dialog; it closes the dialog and ends the flow without
     * configuring.
     */
    private void dismissAndClose(AlertDialogBuilder builder)
    {
        builder.dismiss();
        finish();
    }

    /**
     * Exit handler for the already-linked dialog; it closes the dialog and ends the flow.
     */
    private void dismissAndExit(AlertDialogBuilder builder)
    {
        builder.dismiss();
        finish();
    }

    /**
     * Starts a characteristic read, saves the device details to the account's preferences, and
     * shows the configuration screen.
     */
    private void proceedToConfiguration()
    {
        MainService service = application.getService();
        // The second argument is true when the effective slot is PRIMARY: usingSecondary with
        // pendingImportance SECONDARY gives false, and no secondary flag with importance PRIMARY
        // gives true.
        service.readRegularCharacteristic(deviceAddress, (usingSecondary ? pendingImportance : importance) == UserRole.PRIMARY);
        // Account-specific preferences file, named by the userId stored in the general
        // preferences.
        SharedPreferences accountPreferences = getSharedPreferences(preferences.getString("userId", ""), MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = accountPreferences.edit();
        // For the original choice, PRIMARY writes the Blue and primary keys; any other importance,
        // null included, writes the Red and secondary keys.
        if(!usingSecondary)
        {
            if(importance == UserRole.PRIMARY)
            {
                preferencesEditor.putString("deviceAddressBlue", deviceAddress);
                preferencesEditor.putInt("drug", medicationId);
                preferencesEditor.putString("deviceTypePrimary", deviceType.label);
                preferencesEditor.putString("deviceVariantPrimary", deviceVariant.label);
            }
            else
            {
                preferencesEditor.putString("deviceAddressRed", deviceAddress);
                preferencesEditor.putInt("drugRed", medicationId);
                preferencesEditor.putString("deviceTypeSecondary", deviceType.label);
                preferencesEditor.putString("deviceVariantSecondary", deviceVariant.label);
            }
        }
        else
        {
            // The unknown-device branch writes the pending type, variant and medication under the
            // slot chosen on the medication screen.
            if(pendingImportance == UserRole.PRIMARY)
            {
                preferencesEditor.putString("deviceAddressBlue", deviceAddress);
                preferencesEditor.putInt("drug", pendingMedicationId);
                preferencesEditor.putString("deviceTypePrimary", pendingDeviceType.label);
                preferencesEditor.putString("deviceVariantPrimary", pendingDeviceVariant.label);
            }
            else
            {
                preferencesEditor.putString("deviceAddressRed", deviceAddress);
                preferencesEditor.putInt("drugRed", pendingMedicationId);
                preferencesEditor.putString("deviceTypeSecondary", pendingDeviceType.label);
                preferencesEditor.putString("deviceVariantSecondary", pendingDeviceVariant.label);
            }
        }
        // apply() writes to disk in the background; later reads in this process already see the
        // new values.
        preferencesEditor.apply();
        ConfigurationFragment configurationFragment = new ConfigurationFragment();
        configurationFragment.setOnCompleteListener(this::notifyDatabaseSavedAndOpenMyDevices);
        Bundle fragmentBundle = new Bundle();
        // The type argument follows the same effective-slot rule as the saved values.
        fragmentBundle.putSerializable("eu.soltavia.deviceTypeExtra", usingSecondary ? pendingDeviceType : deviceType);
        configurationFragment.setArguments(fragmentBundle);
        // Added with no hide and no back-stack entry.
        fragmentManager.beginTransaction().
            setCustomAnimations(
                R.anim.animation_fade_in,
                R.anim.animation_fade_out,
                R.anim.animation_fade_in,
                R.anim.animation_fade_out
            ).
            add(
                R.id.configuration_pages_fragment_container,
                configurationFragment
            ).commit();
        // Clears the earlier step fragments and back-stack entries once configuration is added.
        clearFragmentBackStack();
    }

    /**
     * Runs when configuration completes. It sends the saved-data broadcast only to this app's own
     * package, then opens the devices screen flagged as reached from this flow, and closes this
     * activity.
     */
    private void notifyDatabaseSavedAndOpenMyDevices()
    {
        Intent intent = new Intent("eu.soltavia.bluetooth.le.ACTION_DATABASE_SAVED");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        Intent myDevicesIntent = new Intent(this, MyDevicesActivity.class);
        myDevicesIntent.putExtra("eu.soltavia.isMyDevicesShownAfterConnectionFlowExtra", true);
        startActivity(myDevicesIntent);
        finish();
    }

    /**
     * Writes to the general preferences, not to the account file used by proceedToConfiguration.
     */
    private void saveDeviceAddress(boolean connectedDevice, String address, String connectedAddress, boolean removed)
    {
        // For an already connected device the service marks it disconnected, and any
        // connectedAddress is stored under the importance slot.
        if(connectedDevice)
        {
            application.getService().markDeviceDisconnected(address);
            if(connectedAddress != null)
            {
                // The slot is chosen by importance alone; a null importance writes nothing.
                if(importance == UserRole.PRIMARY)
                    preferences.edit().putString("deviceAddressBlue", connectedAddress).apply();
                else if(importance == UserRole.SECONDARY)
                    preferences.edit().putString("deviceAddressRed", connectedAddress).apply();
            }
        }
        else if(address != null)
        {
            // Otherwise the address goes under the effective slot, pending when usingSecondary is
            // set; a null address writes nothing.
            if(!usingSecondary)
            {
                if(importance == UserRole.PRIMARY)
                    preferences.edit().putString("deviceAddressBlue", address).apply();
                else if(importance == UserRole.SECONDARY)
                    preferences.edit().putString("deviceAddressRed", address).apply();
            }
            else
            {
                if(pendingImportance == UserRole.PRIMARY)
                    preferences.edit().putString("deviceAddressBlue", address).apply();
                else if(pendingImportance == UserRole.SECONDARY)
                    preferences.edit().putString("deviceAddressRed", address).apply();
            }
        }
        // A removal shows the navigation bar again after the search step hid it.
        if(removed)
            navigationBar.setVisibility(View.VISIBLE);
    }

    private void handleActivityResult(ActivityResult result)
    {
        // The settings page reports no result, so the current permission state decides whether
        // the search screen is re-initialised.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            List<Fragment> fragments = fragmentManager.getFragments();
            if(!fragments.isEmpty() && fragments.get(fragments.size() - 1) instanceof SearchingForDeviceFragment)
                ((SearchingForDeviceFragment)fragments.get(fragments.size() - 1)).initFields();
        }
    }

    private void showLocationWarning()
    {
        // Not cancellable by back; Set now opens this app's settings page.
        new AlertDialogBuilder(this).
            setCancelable(false).
            setTitle(R.string.warning).
            setMessage(R.string.no_location_text).
            setNegativeButton(R.string.cancel, null).
            setNeutralButton(R.string.set_now, this::openAppSettings).
            show();
    }

    /**
     * Launches this app's details page through the launcher, so coming back triggers
     * handleActivityResult and the permission recheck.
     */
    private void openAppSettings(AlertDialogBuilder builder)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        activityResultLauncher.launch(intent);
        builder.dismiss();
    }

    /**
     * The bar's left button goes through the dispatcher, so it pops the same back stack as system
     * back.
     */
    private void onBackButtonClicked(View view)
    {
        getOnBackPressedDispatcher().onBackPressed();
    }

    // Removes every fragment except the device search and empties the back stack.
    private void clearFragmentBackStack()
    {
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments)
            if(!(fragment instanceof SearchingForDeviceFragment))
                fragmentManager.beginTransaction().remove(fragment).commitNow();
        // A null name with the inclusive flag pops every back-stack entry.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * These static accessors give ConnectionStepListener and the callbacks package-level access to
     * this activity's private fields.
     */
    static InhalerType getPendingDeviceType(DeviceConnectionFlowActivity activity)
    {
        return activity.pendingDeviceType;
    }

    static FirebaseAnalytics getAnalytics(DeviceConnectionFlowActivity activity)
    {
        return activity.analytics;
    }

    static FragmentManager getFragmentManager(DeviceConnectionFlowActivity activity)
    {
        return activity.fragmentManager;
    }

    static FindAirNavigationBar getNavigationBar(DeviceConnectionFlowActivity activity)
    {
        return activity.navigationBar;
    }

    static UserRole getPendingImportance(DeviceConnectionFlowActivity activity)
    {
        return activity.pendingImportance;
    }

    static UserRole getImportance(DeviceConnectionFlowActivity activity)
    {
        return activity.importance;
    }

    static InhalerType getDeviceType(DeviceConnectionFlowActivity activity)
    {
        return activity.deviceType;
    }

    static void setPendingDeviceType(DeviceConnectionFlowActivity activity, InhalerType type)
    {
        activity.pendingDeviceType = type;
    }

    static void setPendingDeviceVariant(DeviceConnectionFlowActivity activity, InhalerColor variant)
    {
        activity.pendingDeviceVariant = variant;
    }

    static void setDeviceAddress(DeviceConnectionFlowActivity activity, String address)
    {
        activity.deviceAddress = address;
    }

    static void setUsingSecondary(DeviceConnectionFlowActivity activity, boolean usingSecondary)
    {
        activity.usingSecondary = usingSecondary;
    }

    static void setPendingImportance(DeviceConnectionFlowActivity activity, UserRole slot)
    {
        activity.pendingImportance = slot;
    }

    static void setPendingMedicationId(DeviceConnectionFlowActivity activity, int drugId)
    {
        activity.pendingMedicationId = drugId;
    }

    /**
     * Entry point into the license check for the helper classes.
     */
    static void runLicenseCheck(DeviceConnectionFlowActivity activity, ValidationCallback callback)
    {
        activity.checkLicense(callback);
    }

    /**
     * Forwards search results from the search fragment's listener.
     */
    static void saveDeviceAddressFromFragment(DeviceConnectionFlowActivity activity, boolean connectedDevice, String address, String connectedAddress, boolean removed)
    {
        activity.saveDeviceAddress(connectedDevice, address, connectedAddress, removed);
    }

    static void swapSessionDataFor(DeviceConnectionFlowActivity activity, UserRole from, UserRole to)
    {
        activity.swapSessionData(from, to);
    }

    /**
     * Receives the license check's result. onSuccess runs before configuration opens; onFailure
     * runs on no match, on 401, on a missing answer, or when the user chooses search again.
     */
    interface ValidationCallback
    {
        void onSuccess();
        void onFailure();
    }
}
