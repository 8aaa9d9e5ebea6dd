/*
 * Shows the details of one inhaler slot: a device card, the medication, the remaining doses and a
 * fixed map of the last known location. A DeviceStatusViewModel built for the slot's role feeds
 * two LiveData streams: status goes to handleDeviceState and location goes to updateMapLocation. A
 * broadcast receiver overrides the card's connection state as connection and history broadcasts
 * arrive. The map is delivered asynchronously, so updateMapLocation is reached from both the
 * location observer and setupMap, and whichever runs second places the marker. Each lifecycle
 * callback is forwarded to the MapView, and confirming removal clears the device through the view
 * model and finishes with a result.
 */
package eu.soltavia.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.DeviceStatusViewModel;
import eu.soltavia.utils.FindAirOneDeviceCard;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.ScheduleKey2;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;
import app.form.AlertDialogBuilder;

/**
 * Detail screen for one inhaler slot, chosen by the serializable extra
 * "eu.soltavia.deviceImportanceExtra". Exactly one of the loading text, the error layout or the
 * device content is visible at a time. On removal it returns RESULT_OK with
 * "eu.soltavia.hasDeviceBeenRemovedExtra" set for the caller.
 */
public class MyDeviceActivity extends AppCompatActivity {
    /**
     * Slot role read from the intent. It selects the primary or secondary prefs, the view model's
     * slot and the colour-specific filters the receiver listens to.
     */
    private IntentFilters.UserRole deviceImportance;
    private DeviceStatusViewModel viewModel;
    /**
     * Created lazily in registerHistoryReceiver and unregistered in onDestroy when non-null.
     */
    private BroadcastReceiver receiver;

    private MapView mapView;
    /**
     * Null until getMapAsync delivers the map; updateMapLocation treats a null map the same as a
     * missing location.
     */
    private GoogleMap map;

    private FindAirOneDeviceCard deviceCard;
    private ImageView medicationImage;
    private TextView medicationName;
    private TextView medicationType;
    private TextView remainingUsagesText;
    private TextView locationUnavailableText;
    /**
     * Overlay shown together with locationUnavailableText whenever there is no location or no map
     * yet.
     */
    private View locationUnavailableFog;

    private ScrollView myDeviceLayout;
    private LinearLayout errorLayout;
    private TextView loadingText;

    /**
     * Appends the localized name of the slot's inhaler type to the base findair_one string,
     * separated by a space. For example, an ELLIPTA slot yields findair_one + " " + ellipta. A
     * type not listed in the switch leaves the base string unchanged.
     */
    private String buildDeviceTitle(IntentFilters.UserRole deviceImportance) {
        IntentFilters.InhalerType deviceType = deviceImportance == IntentFilters.UserRole.PRIMARY ? Prefs.getPrimaryDeviceType(this) : Prefs.getSecondaryDeviceType(this);
        String result = getString(R.string.findair_one);
        switch (deviceType) {
            case PMDI:
                result += " " + getString(R.string.pmdi);
                break;
            case ELLIPTA:
                result += " " + getString(R.string.ellipta);
                break;
            case TURBUHALER:
                result += " " + getString(R.string.turbuhaler);
                break;
            case EASYHALER:
                result += " " + getString(R.string.easyhaler);
                break;
            case DISKUS:
                result += " " + getString(R.string.diskus);
                break;
        }

        return result;
    }

    /**
     * Rasterizes the slot's device icon, chosen from the stored type and variant, so it can serve
     * as a map marker. A null result makes updateMapLocation keep the default marker.
     */
    private Bitmap createMedicationBitmap() {
        Resources activityResources = getResources();
        Drawable icon = ResourcesCompat.getDrawable(activityResources,
                (Prefs.getDeviceIcon(deviceImportance == IntentFilters.UserRole.PRIMARY ? Prefs.getPrimaryDeviceType(this) : Prefs.getSecondaryDeviceType(this),
                        deviceImportance == IntentFilters.UserRole.PRIMARY ? Prefs.getPrimaryDeviceVariant(this) : Prefs.getSecondaryDeviceVariant(this))), null);

        if (icon != null) {
            // The bitmap takes the drawable's intrinsic size, which must be positive because
            // createBitmap rejects zero or negative dimensions.
            Bitmap iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            return iconBitmap;
        }

        return null;
    }

    private void setupMap(GoogleMap googleMap) {
        // Gestures are turned off so the map acts as a fixed preview around the marker.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        map = googleMap;
        // The location may have arrived before the map, when updateMapLocation could only show the
        // fog. The current value is therefore replayed now that map is set.
        updateMapLocation(viewModel.getLocation().getValue());
    }

    /**
     * Keeps exactly one of the error layout, the loading text and the device content visible.
     * RELOADING shares the SUCCESS path, so a refresh that has data keeps the content showing
     * instead of falling back to the loading text.
     */
    private void handleDeviceState(Resource state) {
        switch (state.getStatus()) {
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                myDeviceLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);

                break;
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                myDeviceLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                break;
            case RELOADING:
            case SUCCESS:
                // A success without data is shown as an error; the return skips binding, so the
                // cast below never receives null.
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    myDeviceLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);

                    return;
                }

                bindDeviceData((ScheduleKey2)state.getData());

                myDeviceLayout.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);

                break;
        }
    }

    private void updateMapLocation(LatLng location) {
        // Either missing piece shows the fog and the text and leaves any earlier marker in place.
        if (location == null || map == null)  {
            locationUnavailableText.setVisibility(View.VISIBLE);
            locationUnavailableFog.setVisibility(View.VISIBLE);
        } else {
            locationUnavailableText.setVisibility(View.GONE);
            locationUnavailableFog.setVisibility(View.GONE);

            MarkerOptions marker = new MarkerOptions().position(location);
            Bitmap medicationBitmap = createMedicationBitmap();
            if (medicationBitmap != null)
                marker.icon(BitmapDescriptorFactory.fromBitmap(medicationBitmap));

            // Clearing first keeps a single marker when the location changes.
            map.clear();
            map.addMarker(marker);
            // Centres the camera on the location at zoom level 12.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12));
        }
    }

    private void onBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void openRadar(View v) {
        Intent intent = new Intent(this, Radar.class);
        this.startActivity(intent);
    }

    private void onRemoveClicked(View v) {
        showRemoveDialog();
    }

    private void onRetryClicked(View v) {
        viewModel.refresh();
    }

    /**
     * Logs the removal with the role as a string, clears the slot through the view model, then
     * returns RESULT_OK with the removal flag. setResult comes before finish so the launching
     * screen receives the flag.
     */
    private void onRemoveConfirmed(final AlertDialogBuilder alert) {
        Bundle bundle = new Bundle();
        bundle.putString("device_importance", String.valueOf(deviceImportance));
        viewModel.logEvent("remove_device", bundle);

        viewModel.clearDevice();
        alert.dismiss();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("eu.soltavia.hasDeviceBeenRemovedExtra", true);
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    private void initMapView(Bundle savedInstanceState) {
        mapView = findViewById(R.id.mapview);
        // MapView needs onCreate forwarded with the saved state before getMapAsync; the lifecycle
        // overrides at the end of the class follow the same rule.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this::setupMap);
    }

    /**
     * Registers one receiver for the shared connection and history filters plus the colour filters
     * of this slot: the Blue set for PRIMARY and the Red set for SECONDARY. With a null role,
     * neither colour set is registered.
     */
    private void registerHistoryReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A history-read broadcast matches this slot when drugActionType is 0 for
                    // PRIMARY or 1 for SECONDARY, with a missing extra counting as 0; a match sets
                    // connection state 2. Every other broadcast, including history for the other
                    // slot, resets the card to the view model's drug count.
                    if (intent != null && intent.getAction().equals("eu.soltavia.ACTION_HISTORY_READ") &&
                            ((intent.getIntExtra("drugActionType", 0) == 0 && deviceImportance == IntentFilters.UserRole.PRIMARY) ||
                                    (intent.getIntExtra("drugActionType", 0) == 1 && deviceImportance == IntentFilters.UserRole.SECONDARY))) {
                        deviceCard.setConnectionState(2);
                    } else {
                        deviceCard.setConnectionState(viewModel.getDrugCount());
                    }
                }
            };
        }

        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from being delivered to this
        // receiver.
        int exported = ContextCompat.RECEIVER_NOT_EXPORTED;

        // All filters share one receiver object, so the single unregisterReceiver in onDestroy
        // removes every registration.
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingFilter, exported);
        ContextCompat.registerReceiver(this, receiver, IntentFilters.historyReadFilter, exported);

        if (deviceImportance == IntentFilters.UserRole.PRIMARY) {
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedBlueFilter, exported);
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedBlueFilter, exported);
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingBlueFilter, exported);
        } else if (deviceImportance == IntentFilters.UserRole.SECONDARY) {
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectedRedFilter, exported);
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattDisconnectedRedFilter, exported);
            ContextCompat.registerReceiver(this, receiver, IntentFilters.gattConnectingRedFilter, exported);
        }
    }

    private void initViewModel() {
        // The factory receives the application and the role, so the view model serves this slot
        // only, and ViewModelProvider keys it to this activity. Both observers are attached before
        // refresh starts the load.
        viewModel = new ViewModelProvider(this, new DeviceStatusViewModel.DeviceStatusViewModelFactory(this.getApplication(), deviceImportance)).get(DeviceStatusViewModel.class);

        viewModel.getStatus().observe(this, this::handleDeviceState);
        viewModel.getLocation().observe(this, this::updateMapLocation);
        viewModel.refresh();
    }

    private void bindViews() {
        FindAirNavigationBar navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onBackClicked);

        // EdgeToEdge lets content draw under the system bars, so the navigation bar's top margin
        // is set to the status-bar inset. Returning the insets unchanged lets other views receive
        // them too.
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

        FindAirButton removeDeviceButton = findViewById(R.id.remove_device_button);

        ViewCompat.setOnApplyWindowInsetsListener(removeDeviceButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // The bottom margin is the navigation-bar inset plus 16 dp, converted to pixels
                // for this screen.
                mlp.bottomMargin = bars.bottom + ViewUtils.dpToPx(MyDeviceActivity.this, 16);
                v.setLayoutParams(mlp);

                return insets;
            }
        });

        myDeviceLayout = findViewById(R.id.my_device_layout);
        loadingText = findViewById(R.id.loading_text);
        errorLayout = findViewById(R.id.error_layout);
        findViewById(R.id.radar_button).setOnClickListener(this::openRadar);
        removeDeviceButton.setOnClickListener(this::onRemoveClicked);
        findViewById(R.id.try_again_after_error_button).setOnClickListener(this::onRetryClicked);
        deviceCard = findViewById(R.id.findair_one_device_card);

        medicationImage = findViewById(R.id.medication_image);
        medicationName = findViewById(R.id.medication_name);
        medicationType = findViewById(R.id.medication_type);
        remainingUsagesText = findViewById(R.id.remaining_usages_text);
        locationUnavailableText = findViewById(R.id.location_unavailable_text);
        locationUnavailableFog = findViewById(R.id.location_unavailable_fog);
    }

    /**
     * Fills the card and the medication rows from one ScheduleKey2. getRemainingDoses and
     * getTotalDoses fill the two numbers of number_out_of_number, in that order.
     */
    private void bindDeviceData(ScheduleKey2 data) {
        // The card starts from the view model's drug count; the receiver later overrides it as
        // broadcasts arrive.
        deviceCard.setConnectionState(viewModel.getDrugCount());
        deviceCard.setDevice(data.getDeviceCard().deviceType(), data.getDeviceCard().deviceVariant());
        deviceCard.setMacAddress(data.getDeviceCard().address());
        deviceCard.setWorkingPeriod(data.getDeviceCard().latitude(), data.getDeviceCard().longitude());
        deviceCard.setLastSyncTime(data.getDeviceCard().cardState());
        medicationImage.setImageResource(data.getDrugImage());
        medicationName.setText(data.getDrugName());
        medicationType.setText(data.getDrugType());
        remainingUsagesText.setText(getString(R.string.number_out_of_number, data.getRemainingDoses(), data.getTotalDoses()));
    }

    /**
     * Builds the removal confirmation. The icon comes from the slot's stored type and variant, and
     * the title embeds buildDeviceTitle. Cancel gets a null listener, and Remove passes the dialog
     * to onRemoveConfirmed so that method can dismiss it.
     */
    private void showRemoveDialog() {
        Integer icon = deviceImportance == IntentFilters.UserRole.PRIMARY ? Prefs.getDeviceDrawable(Prefs.getPrimaryDeviceType(this), Prefs.getPrimaryDeviceVariant(this)) : Prefs.getDeviceDrawable(Prefs.getSecondaryDeviceType(this), Prefs.getSecondaryDeviceVariant(this));
        AlertDialogBuilder alert = new AlertDialogBuilder(MyDeviceActivity.this)
                .setTitle(getString(R.string.are_you_sure_to_remove_device, buildDeviceTitle(deviceImportance)))
                .setMessage(R.string.are_you_sure_to_remove_device_description)
                .setIcon(icon)
                .setTextGravity(android.view.Gravity.START)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.remove, this::onRemoveConfirmed);

        // Colours the Remove button red.
        alert.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge.enable runs before super.onCreate, and the window feature is requested before
        // setContentView, as the framework requires for window features.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_device);

        // The role must be set before initViewModel and registerHistoryReceiver, which both depend
        // on it.
        deviceImportance = (IntentFilters.UserRole) getIntent().getSerializableExtra("eu.soltavia.deviceImportanceExtra");

        // bindViews runs first because setupMap and the observers write to the views it looks up.
        bindViews();
        initMapView(savedInstanceState);
        initViewModel();
        registerHistoryReceiver();
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // A single unregister removes the receiver from every filter it was registered with.
            unregisterReceiver(receiver);
        }

        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }
}
