/*
 * Lists the user's two inhaler slots as device cards, driven by a DeviceSearchViewModel whose
 * state selects the loading, error or content view. Tapping a card records the current result
 * count and opens MyDeviceActivity through an activity-result launcher. If that screen reports a
 * removal and at most one device was listed, this screen finishes too. A broadcast receiver
 * overrides each card's connection state, and the add-device button checks the profile and stored
 * reminders before either returning a reload result or prompting to add medication.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.models.nosql.ProfilesDO;

import app.data.DatabaseMigrations;
import eu.soltavia.MainApplication;
import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.DeviceCardKey;
import eu.soltavia.utils.DeviceSearchViewModel;
import eu.soltavia.utils.FindAirOneDeviceCard;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;
import app.form.AlertDialogBuilder;

public class MyDevicesActivity extends AppCompatActivity {
    private FrameLayout myDevicesLayout;
    private LinearLayout errorLayout;
    private TextView loadingText;
    private FindAirOneDeviceCard primaryDeviceCard;
    private FindAirOneDeviceCard secondaryDeviceCard;

    private DeviceSearchViewModel viewModel;
    private BroadcastReceiver receiver;

    /**
     * Result count captured when a card is tapped, and -1 until then. onDeviceRemovedResult
     * compares it against 1.
     */
    private int deviceCountAtLaunch = -1;

    /**
     * Registered in a field initializer because a result launcher must be registered before the
     * activity is started.
     */
    private final ActivityResultLauncher<Intent> deviceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                onDeviceRemovedResult(result);
            }
    );

    /**
     * True when the profile's actual drug is anything other than -1 or the local database holds at
     * least one reminder. The database is opened just for this query and closed before returning.
     */
    private boolean hasDeviceOrMedication(ProfilesDO profile) {
        boolean hasDevice = profile.getActualDrug() != -1;
        DatabaseMigrations db = new DatabaseMigrations();
        boolean hasReminders = !db.getAllReminders().isEmpty();
        db.close();

        return hasDevice || hasReminders;
    }

    /**
     * Ignores cancelled results, results without data and results whose removal flag is false.
     * After a removal, a count of 1 at launch means no device remains, so this screen closes; with
     * a count of 2 it stays, and the next onResume search refreshes the cards. The initial -1 also
     * falls into the closing branch.
     */
    private void onDeviceRemovedResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            boolean hasDeviceBeenRemoved = result.getData().getBooleanExtra("eu.soltavia.hasDeviceBeenRemovedExtra", false);

            if (!hasDeviceBeenRemoved) {
                return;
            }

            if (deviceCountAtLaunch <= 1) {
                finish();
            }
        }
    }

    /**
     * Uses the same three-way visibility rule as the detail screen. A successful state carries a
     * Pair with the primary key in first and the secondary key in second, and either may be null.
     */
    private void handleDevicesState(Resource state) {
        switch (state.getStatus()) {
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                myDevicesLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);

                break;
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                myDevicesLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                break;
            case RELOADING:
            case SUCCESS:
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    myDevicesLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);

                    return;
                }

                bindDevices((Pair<DeviceCardKey, DeviceCardKey>)state.getData());

                myDevicesLayout.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                break;
        }
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Retry restarts the device search, and its new states arrive through handleDevicesState.
     */
    private void onRetryClicked(View v) {
        viewModel.startSearch();
    }

    /**
     * Callback for MainApplication.getProfile. With a device or reminders present, the screen
     * returns Home.reloadRequestCode as its result code and closes; otherwise it asks the user to
     * add medication first.
     */
    private void onProfileLoaded(ProfilesDO profile) {
        if (hasDeviceOrMedication(profile)) {
            setResult(eu.soltavia.activities.Home.reloadRequestCode);
            finish();
        } else {
            showAddMedicationDialog();
        }
    }

    private void onAddDeviceClicked(View v) {
        eu.soltavia.MainApplication mainApplication = (eu.soltavia.MainApplication)getApplication();
        mainApplication.getProfile(this::onProfileLoaded);
    }

    private void onPrimaryDeviceClicked(View v) {
        Intent intent = new Intent(this, MyDeviceActivity.class);
        intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.PRIMARY);
        // The count is captured just before launching, so the result handler knows how many
        // devices were listed when this slot was opened.
        deviceCountAtLaunch = viewModel.getResultCount();
        deviceLauncher.launch(intent);
    }

    private void onSecondaryDeviceClicked(View v) {
        Intent intent = new Intent(this, MyDeviceActivity.class);
        intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.SECONDARY);
        deviceCountAtLaunch = viewModel.getResultCount();
        deviceLauncher.launch(intent);
    }

    private void onFinishClicked(View v) {
        this.finish();
    }

    /**
     * Confirming gives the same reload result as the first branch of onProfileLoaded.
     */
    private void onAddMedicationConfirmed(final AlertDialogBuilder alert) {
        alert.dismiss();
        setResult(eu.soltavia.activities.Home.reloadRequestCode);
        finish();
    }

    /**
     * Both colour sets, Blue and Red, are registered because both slots can be on screen at once.
     */
    private void registerHistoryReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A history-read broadcast with drugActionType 0 marks the primary card with
                    // state 2, and 1 marks the secondary card, with a missing extra counting as 0;
                    // the return skips the reset below. Any other broadcast, or a history
                    // broadcast with another value, resets both cards from the view model's
                    // counts.
                    if (intent != null && intent.getAction().equals("eu.soltavia.ACTION_HISTORY_READ")) {
                        if (intent.getIntExtra("drugActionType", 0) == 0) {
                            primaryDeviceCard.setConnectionState(2);

                            return;
                        } else if (intent.getIntExtra("drugActionType", 0) == 1) {
                            secondaryDeviceCard.setConnectionState(2);

                            return;
                        }
                    }

                    primaryDeviceCard.setConnectionState(viewModel.getPrimaryCount());
                    secondaryDeviceCard.setConnectionState(viewModel.getSecondaryCount());
                }
            };
        }

        int exported = ContextCompat.RECEIVER_NOT_EXPORTED;

        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.historyReadFilter, exported);

        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedBlueFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedBlueFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingBlueFilter, exported);

        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedRedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedRedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingRedFilter, exported);
    }

    private void initViewModel() {
        // The factory builds the view model directly from the application. When it is not
        // initialized, the state is never observed, both cards are hidden and onCreate also skips
        // the receiver.
        viewModel = new ViewModelProvider.AndroidViewModelFactory(this.getApplication()).create(DeviceSearchViewModel.class);

        if (viewModel.isInitialized()) {
            viewModel.getState().observe(this, this::handleDevicesState);
        } else {
            primaryDeviceCard.setVisibility(View.GONE);
            secondaryDeviceCard.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);

        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = bars.top;
                v.setLayoutParams(mlp);

                return insets;
            }
        });

        FindAirButton doneButton = findViewById(R.id.finish_button);

        ViewCompat.setOnApplyWindowInsetsListener(doneButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.bottomMargin = bars.bottom + ViewUtils.dpToPx(MyDevicesActivity.this, 16);
                v.setLayoutParams(mlp);

                return insets;
            }
        });

        myDevicesLayout = findViewById(R.id.my_devices_layout);
        loadingText = findViewById(R.id.loading_text);
        errorLayout = findViewById(R.id.error_layout);
        findViewById(R.id.try_again_after_error_button).setOnClickListener(this::onRetryClicked);

        findViewById(R.id.add_device_button).setOnClickListener(this::onAddDeviceClicked);
        primaryDeviceCard = findViewById(R.id.primary_findair_one_device_card);
        primaryDeviceCard.setOnClickListener(this::onPrimaryDeviceClicked);
        secondaryDeviceCard = findViewById(R.id.secondary_findair_one_device_card);
        secondaryDeviceCard.setOnClickListener(this::onSecondaryDeviceClicked);

        // The connection-flow extra shows the spacer and the Done button together; when the screen
        // is opened from elsewhere, both are hidden. Done just finishes the activity.
        boolean showAfterConnectionFlow = getIntent().getBooleanExtra("eu.soltavia.isMyDevicesShownAfterConnectionFlowExtra", false);

        findViewById(R.id.spacer).setVisibility(showAfterConnectionFlow ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(!showAfterConnectionFlow ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(this::onFinishClicked);
    }

    /**
     * Each slot is bound or hidden independently, and its connection state comes from the view
     * model's count for that slot.
     */
    private void bindDevices(Pair<DeviceCardKey, DeviceCardKey> data) {
        if (data.first != null) {
            primaryDeviceCard.setDevice(data.first.deviceType(), data.first.deviceVariant());
            primaryDeviceCard.setMacAddress(data.first.address());
            primaryDeviceCard.setConnectionState(viewModel.getPrimaryCount());
            primaryDeviceCard.setVisibility(View.VISIBLE);
        } else {
            primaryDeviceCard.setVisibility(View.GONE);
        }

        if (data.second != null) {
            secondaryDeviceCard.setDevice(data.second.deviceType(), data.second.deviceVariant());
            secondaryDeviceCard.setMacAddress(data.second.address());
            secondaryDeviceCard.setConnectionState(viewModel.getSecondaryCount());
            secondaryDeviceCard.setVisibility(View.VISIBLE);
        } else {
            secondaryDeviceCard.setVisibility(View.GONE);
        }

        // The add button stays visible while any slot is empty: a present first slot with a null
        // second slot shows it, and two present slots hide it.
        findViewById(R.id.add_device_button).setVisibility(data.first == null || data.second == null ? View.VISIBLE : View.GONE);
    }

    private void showAddMedicationDialog() {
        AlertDialogBuilder alert = new AlertDialogBuilder(MyDevicesActivity.this)
                .setTitle(getString(R.string.add_medication_before_connecting_to_device))
                .setMessage(getString(R.string.add_medication_before_connecting_to_device_description))
                .setPositiveButton(R.string.add_now, this::onAddMedicationConfirmed)
                .setNegativeButton(R.string.cancel, null);

        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_devices);

        // bindViews comes first because initViewModel may hide the cards it looks up.
        bindViews();
        initViewModel();

        // The receiver is registered only with an initialized view model, so otherwise it stays
        // null and onDestroy skips the unregister.
        if (viewModel.isInitialized()) {
            registerHistoryReceiver();
        }
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search runs on every resume, including the first one after onCreate, so returning
        // from MyDeviceActivity reloads the cards.
        viewModel.startSearch();
    }
}
