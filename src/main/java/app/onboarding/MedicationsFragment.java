/*
 * Builds a medications screen with one rescue medication card and a list of regular medications,
 * and switches between loading, error and content panes as a view model publishes load states.
 * onCreateView wires every view and adapter, then onViewCreated creates the view model, observes
 * its state and registers broadcast receivers that trigger a reload. onResume and the try-again
 * button also restart loading. Each load result is split into the rescue entry and the regular
 * entries, which are drawn separately. Clicks log an analytics event through the view model before
 * launching the matching activity, and device extras carry a PRIMARY role for the rescue
 * medication and SECONDARY for regular ones.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.AlertDialogBuilder;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.bumptech.glide.Glide;

import eu.soltavia.R;
import eu.soltavia.activities.DeviceConnectionFlowActivity;
import eu.soltavia.activities.MedicationsListActivity;
import eu.soltavia.activities.MyDeviceActivity;
import eu.soltavia.activities.ViewMedicationActivity;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.MedicationPreviewAdapter;
import eu.soltavia.utils.MedicationStatsViewModel2;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.ReminderDateAdapter;
import eu.soltavia.utils.ScheduleEntry;
import eu.soltavia.utils.ScheduleItems;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.util.List;

/**
 * Holds view references filled in setupViews and read by the state callbacks, so setupViews must
 * run before any state is observed.
 */
public class MedicationsFragment extends Fragment {

    /**
     * Created at most once and shared by both broadcast filters, so one unregister in onDestroy
     * removes both registrations.
     */
    BroadcastReceiver refillReceiver;

    // Main views
    LinearLayout medicationsContentLayout, errorLayout, noRescueInfoLayout,
            noRegularInfoLayout, rescueLayout, addRegularButton;
    TextView loadingText;
    // Buttons
    FindAirButton tryAgainButton;
    RecyclerView remindersRecycler, regularRecycler;
    // Adapters
    ReminderDateAdapter reminderAdapter;
    MedicationPreviewAdapter regularAdapter;
    // View Model
    MedicationStatsViewModel2 viewModel;

    /**
     * Returns null when either the stored primary type or variant is missing, which callers treat
     * as no device. Otherwise it appends a type-specific suffix to the base name: PMDI gives the
     * base string, a space, then the pmdi string. A type with no case keeps the bare base name.
     */
    private String buildDeviceName() {
        IntentFilters.InhalerType type = Prefs.getPrimaryDeviceType(requireContext());
        IntentFilters.InhalerColor variant = Prefs.getPrimaryDeviceVariant(requireContext());
        if (type == null || variant == null) return null;
        String name = getString(R.string.findair_one);
        switch (type) {
            case PMDI:
                name += " " + getString(R.string.pmdi);
                break;
            case ELLIPTA:
                name += " " + getString(R.string.ellipta);
                break;
            case TURBUHALER:
                name += " " + getString(R.string.turbuhaler);
                break;
            case EASYHALER:
                name += " " + getString(R.string.easyhaler);
                break;
            case DISKUS:
                name += " " + getString(R.string.diskus);
                break;
        }
        return name;
    }

    /**
     * Launches the device connection flow for the rescue medication with the PRIMARY role, logging
     * the analytics event before the activity starts.
     */
    private void addDeviceToMedication(ScheduleEntry medication, View view) {
        Intent intent = new Intent(requireContext(), DeviceConnectionFlowActivity.class);
        // The value passed as the medication id is getDrugId(). The logged "medication_id" below
        // uses the same value and must stay in step with it.
        intent.putExtra("eu.soltavia.medicationIdExtra", medication.getDrugId());
        intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.PRIMARY);
        Bundle bundle = new Bundle();
        bundle.putInt("medication_id", medication.getDrugId());
        bundle.putString("type_of_medication", "rescue");
        viewModel.logEvent("add_device_to_medication", bundle);
        startActivity(intent);
    }

    /**
     * Opens the device screen for the PRIMARY device, matching the role used when adding a device
     * to the rescue medication.
     */
    private void openMyDevice(View view) {
        Intent intent = new Intent(requireContext(), MyDeviceActivity.class);
        intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.PRIMARY);
        startActivity(intent);
    }

    /**
     * Each handled status leaves exactly one of the loading text, error layout or content layout
     * visible. RELOADING falls through to SUCCESS, so a refresh redraws the content instead of
     * blanking it behind the loading text. A status with no case leaves the views unchanged.
     */
    private void onStateChanged(Resource state) {
        switch (state.getStatus()) {
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                medicationsContentLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                medicationsContentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            case RELOADING:
            case SUCCESS:
                // Data that is null under SUCCESS or RELOADING is shown as the error pane.
                // Otherwise first() feeds the rescue card and items() feeds the regular list.
                if (state.getData() != null) {
                    showRescueMedication(((ScheduleItems)state.getData()).first());
                    showRegularMedications(((ScheduleItems)state.getData()).items());
                    medicationsContentLayout.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                } else {
                    errorLayout.setVisibility(View.VISIBLE);
                    medicationsContentLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Only restarts loading; the observer set in setupViewModel then moves the screen through
     * LOADING to a result.
     */
    private void onTryAgainClicked(View view) {
        viewModel.startLoading();
    }

    /**
     * Attached to the add button that is visible only while the regular list has entries.
     */
    private void onAddRegularClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "regular");
        viewModel.logEvent("add_new_medication", bundle);
        openMedicationsList();
    }

    /**
     * Opens the same list activity as the regular buttons, with the rescue and combined extras set
     * to true.
     */
    private void onAddRescueClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "rescue");
        viewModel.logEvent("add_new_medication", bundle);
        openRescueMedicationsList();
    }

    /**
     * Attached to the add-now view and behaves identically to onAddRegularClicked, logging the
     * same event and opening the same list.
     */
    private void onAddNowRegularClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "regular");
        viewModel.logEvent("add_new_medication", bundle);
        openMedicationsList();
    }

    /**
     * Tapping anywhere on the rescue card opens the rescue medication view.
     */
    private void onRescueLayoutClicked(View view) {
        openRescueMedicationView();
    }

    // Every chip gets Gravity.LEFT (3)
    private static int chipLimit(int position) { return 3; }
    /**
     * Returns false so the touch is not consumed and the recycler still handles it. Acting only on
     * ACTION_UP makes a tap on the reminder chips behave like a tap on the rescue card.
     */
    private boolean onRemindersTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            openRescueMedicationView();
        }
        return false;
    }

    /**
     * A null or empty list shows the no-regular info and hides both the add button and the
     * recycler. A non-empty list reverses all three.
     */
    private void showRegularMedications(List<ScheduleEntry> otherMedications) {
        if (otherMedications == null || otherMedications.isEmpty()) {
            noRegularInfoLayout.setVisibility(View.VISIBLE);
            addRegularButton.setVisibility(View.GONE);
            regularRecycler.setVisibility(View.GONE);
            return;
        }
        regularAdapter.submitList(otherMedications);
        regularRecycler.setVisibility(View.VISIBLE);
        addRegularButton.setVisibility(View.VISIBLE);
        noRegularInfoLayout.setVisibility(View.GONE);
    }

    /**
     * A null medication hides the card and shows the no-rescue info. Otherwise every field of the
     * card is refilled on each call.
     */
    private void showRescueMedication(ScheduleEntry medication) {
        if (medication == null) {
            noRescueInfoLayout.setVisibility(View.VISIBLE);
            rescueLayout.setVisibility(View.GONE);
        } else {
            rescueLayout.setVisibility(View.VISIBLE);
            noRescueInfoLayout.setVisibility(View.GONE);
            // Set bottle stats
            ImageView bottleImg = rescueLayout.findViewById(R.id.bottleIV);
            bottleImg.setImageResource(medication.getDrugImage());
            // Drawable levels run from 0 to 10000, so the ratio of getRemainingDoses() to
            // getMaxDoses() is scaled to that range; 30 of 120 gives 0.25 * 10000 = 2500. If
            // getMaxDoses() is 0 the quotient is Infinity, or NaN when both are 0, and the int
            // cast turns these into Integer.MAX_VALUE and 0.
            double remainingLevel = ((double)medication.getRemainingDoses() / (double) medication.getMaxDoses()) * 10000;
            int level = (int) remainingLevel;
            // Sets the computed level on the bottle drawable, so the image reflects the share of
            // doses still remaining.
            bottleImg.getDrawable().setLevel(level);
            ((TextView)rescueLayout.findViewById(R.id.drugNameTV)).setText(
                    medication.getDrugName());
            ((TextView)rescueLayout.findViewById(R.id.medication_type)).setText(
                    medication.getDrugType());
            ((TextView)rescueLayout.findViewById(R.id.todayUsagesTV)).setText(
                    String.valueOf(medication.getTakenToday()));
            ((TextView)rescueLayout.findViewById(R.id.usagesLeftTV)).setText(
                    getString(R.string.number_out_of_number, medication.getRemainingDoses(),
                            medication.getMaxDoses()));
            // The listeners are replaced on every redraw, so each one captures the medication from
            // the latest state.
            TextView addDeviceButton = rescueLayout.findViewById(R.id.add_device_button);
            LinearLayout medicationDeviceLayout = rescueLayout.findViewById(R.id.medication_device_layout);
            addDeviceButton.setOnClickListener(view ->
                    addDeviceToMedication(medication, view));
            medicationDeviceLayout.setOnClickListener(view -> openMyDevice(view));
            // The device row is shown only when the medication is active and buildDeviceName found
            // both a stored type and variant. In every other case the add-device button is shown
            // instead.
            String deviceName = buildDeviceName();
            if (medication.isActive() && deviceName != null) {
                addDeviceButton.setVisibility(View.GONE);
                // Glide loads the drawable that Prefs maps from the same stored type and variant
                // used to build the name.
                Glide.with(requireContext())
                        .load(Prefs.getDeviceDrawable(
                                Prefs.getPrimaryDeviceType(requireContext()),
                                Prefs.getPrimaryDeviceVariant(requireContext())))
                        .into((ImageView) rescueLayout.findViewById(R.id.device_image));
                ((TextView)rescueLayout.findViewById(R.id.device_name)).setText(deviceName);
                medicationDeviceLayout.setVisibility(View.VISIBLE);
            } else {
                medicationDeviceLayout.setVisibility(View.GONE);
                addDeviceButton.setVisibility(View.VISIBLE);
            }

            // An empty timestamp list shows the no-reminders text and hides the chip recycler.
            if (medication.getTimestamps().isEmpty()) {
                rescueLayout.findViewById(R.id.noRemindersTV).setVisibility(View.VISIBLE);
                remindersRecycler.setVisibility(View.GONE);
            } else {
                reminderAdapter.submitList(medication.getTimestamps());
                remindersRecycler.setVisibility(View.VISIBLE);
                rescueLayout.findViewById(R.id.noRemindersTV).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The receiver is registered once per filter, so a broadcast matching either the new control
     * view filter or the bottle change filter restarts loading. RECEIVER_NOT_EXPORTED keeps the
     * registrations from receiving broadcasts sent by other apps.
     */
    private void registerRefillReceivers() {
        if (refillReceiver == null) {
            refillReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    viewModel.startLoading();
                }
            };
        }
        ContextCompat.registerReceiver(
                requireContext(), refillReceiver, IntentFilters.newControlViewFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(
                requireContext(), refillReceiver, IntentFilters.changeBottleFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must run before registerRefillReceivers, because the receiver and the state callback both
     * use viewModel.
     */
    private void setupViewModel() {
        // Create the viewModel throughout fragment lifecycle
        viewModel = new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())
                .create(MedicationStatsViewModel2.class);
        // Observing with the view lifecycle owner stops the updates when the view is destroyed, so
        // the callback never touches views that no longer exist.
        viewModel.getResourceState().observe(getViewLifecycleOwner(), state -> onStateChanged(state));
    }

    /**
     * Runs from onCreateView, before onViewCreated sets up the view model, so every view field is
     * assigned before the first state arrives.
     */
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    private void setupViews(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.scroll), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // The top padding is the status bar inset plus 48dp; a 24dp status bar at density
                // 2 gives 48px + 96px = 144px. The insets are returned unchanged.
                int topMargin = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top + ViewUtils.dpToPx(requireContext(), 48);
                v.setPadding(0, topMargin, 0, 0);
                return insets;
            }
        });
        medicationsContentLayout = view.findViewById(R.id.medications_content_layout);
        loadingText = view.findViewById(R.id.loading_text);
        errorLayout = view.findViewById(R.id.error_layout);
        noRescueInfoLayout = view.findViewById(R.id.no_rescue_medication_info);
        noRegularInfoLayout = view.findViewById(R.id.no_regular_medications_info);
        rescueLayout = view.findViewById(R.id.rescue_medication_layout);
        // Try again button
        tryAgainButton = view.findViewById(R.id.try_again_after_error_button);
        // The error pane's button calls onTryAgainClicked to reload.
        tryAgainButton.setOnClickListener(this::onTryAgainClicked);
        // Add medication buttons
        addRegularButton = view.findViewById(R.id.add_regular_medication_button);
        addRegularButton.setOnClickListener(this::onAddRegularClicked);
        view.findViewById(R.id.add_now_rescue).setOnClickListener(this::onAddRescueClicked);
        view.findViewById(R.id.add_now_regular).setOnClickListener(this::onAddNowRegularClicked);
        // Rescue medication layout
        rescueLayout.setOnClickListener(this::onRescueLayoutClicked);
        remindersRecycler = rescueLayout.findViewById(R.id.remindersRV);
        // Scrolling is disabled so the chip list grows with its content, and chipLimit supplies
        // the same gravity for every row whatever its position.
        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(requireContext())
                .setChildGravity(3)
                .setScrollingEnabled(false)
                .setGravityResolver(MedicationsFragment::chipLimit)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        remindersRecycler.setLayoutManager(chipsLayoutManager);
        // Touches on the chips fall through to onRemindersTouch, which opens the rescue view on
        // release.
        remindersRecycler.setOnTouchListener(this::onRemindersTouch);
        reminderAdapter = new ReminderDateAdapter();
        remindersRecycler.setAdapter(reminderAdapter);
        // Regular medications list
        regularRecycler = view.findViewById(R.id.regular_medications_recycler_view);
        regularRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The listener routes the three row actions: the device area, the row itself and the
        // add-device entry.
        regularAdapter = new MedicationPreviewAdapter(
                new MedicationPreviewAdapter.MedicationActionListener() {
            @Override
            public void onDeviceClick(ScheduleEntry medication) {
                // When hasProfileName() is false, the SECONDARY device flow starts for this
                // medication. Otherwise only an informational dialog is shown, with no action on
                // OK.
                if (!viewModel.hasProfileName()) {
                    Intent intent = new Intent(requireContext(), DeviceConnectionFlowActivity.class);
                    intent.putExtra("eu.soltavia.medicationIdExtra", medication.getDrugId());
                    intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.SECONDARY);
                    Bundle bundle = new Bundle();
                    bundle.putInt("medication_id", medication.getDrugId());
                    bundle.putString("type_of_medication", "regular");
                    viewModel.logEvent("add_device_to_medication", bundle);
                    startActivity(intent);
                } else {
                    new AlertDialogBuilder(requireContext())
                            .setTitle(R.string.secondary_device_already_added)
                            .setMessage(R.string.secondary_device_already_added_description)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }

            @Override
            public void onItemClick(ScheduleEntry medication) {
                Bundle bundle = new Bundle();
                bundle.putString("type_of_medication", "regular");
                viewModel.logEvent("view_medication", bundle);
                // Open the view bottle screen
                Intent intent = new Intent(requireContext(), ViewMedicationActivity.class);
                // REORDER_TO_FRONT brings an existing ViewMedicationActivity instance forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("eu.soltavia.isBottleRescue", false);
                // The regular medication is identified by getDrugId(), the same value used as its id
                // when adding a device.
                intent.putExtra("eu.soltavia.isIndexOfRegularBottle", medication.getDrugId());
                startActivity(intent);
            }

            @Override
            public void onAddDeviceClick() {
                // Opens the device screen for the SECONDARY role, the counterpart of openMyDevice
                // for the rescue card.
                Intent intent = new Intent(requireContext(), MyDeviceActivity.class);
                intent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.SECONDARY);
                startActivity(intent);
            }
        });
        regularRecycler.setAdapter(regularAdapter);
    }

    /**
     * Opens the list with no extras, which the regular add buttons rely on.
     */
    private void openMedicationsList() {
        Intent intent = new Intent(requireContext(), MedicationsListActivity.class);
        startActivity(intent);
    }

    /**
     * The two boolean extras set here are all that separate this launch from the regular one.
     */
    private void openRescueMedicationsList() {
        Intent intent = new Intent(requireContext(), MedicationsListActivity.class);
        intent.putExtra("rescue", true);
        intent.putExtra("combined", true);
        startActivity(intent);
    }

    /**
     * The analytics event is logged before launch, with the rescue type for both the card tap and
     * the chip tap.
     */
    private void openRescueMedicationView() {
        // Bundle for analytics
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "rescue");
        viewModel.logEvent("view_medication", bundle);
        // Open the view bottle screen
        Intent intent = new Intent(requireContext(), ViewMedicationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // No index extra is passed for the rescue bottle, unlike the regular item click, which
        // passes getDrugId().
        intent.putExtra("eu.soltavia.isBottleRescue", true);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, then wires every view before returning.
        View view = inflater.inflate(R.layout.fragment_medications, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from any launched activity refreshes the data.
        // viewModel is already set, because onViewCreated runs before onResume.
        viewModel.startLoading();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is created before the receivers, since a received broadcast calls
        // viewModel.startLoading().
        setupViewModel();
        registerRefillReceivers();
    }

    @Override
    public void onDestroy() {
        // A single unregisterReceiver call removes the receiver from both filters it was
        // registered with.
        if (refillReceiver != null) {
            requireContext().unregisterReceiver(refillReceiver);
        }
        super.onDestroy();
    }
}
