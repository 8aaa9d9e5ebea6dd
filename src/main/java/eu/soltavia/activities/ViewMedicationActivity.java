/*
 * Shows one medication's details and lets the user edit, reset or delete it and manage its planned
 * usages. onCreate builds the views, then the DrugViewModel, then a broadcast receiver; every data
 * change flows as Resource<ReminderState2> through LiveData into renderState, which switches
 * layouts by status and fills the fields. refreshData, called on resume, after reminder edits,
 * package resets and reminder deletion, and the receiver all ask the view model to reload, so the
 * screen only updates through that observer. Reminder edits go to EditReminderActivity as JSON and
 * come back through editReminderLauncher. The two medication-delete dialogs are kept in dialog so
 * they can be dismissed when removal finishes or the activity is destroyed.
 */
package eu.soltavia.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.ReminderDO;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.DateFormatProvider;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.ReminderState2;
import eu.soltavia.utils.DrugViewModel;
import eu.soltavia.utils.PlannedUsageAdapter;
import eu.soltavia.utils.Prefs;
import eu.soltavia.utils.Resource;

import app.form.AlertDialogBuilder;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Locale;

public class ViewMedicationActivity extends AppCompatActivity {

    /**
     * Assigned in setupViewModel; the launcher callback, the receiver and every click handler read
     * it, so it must be set before any of them can run.
     */
    private DrugViewModel viewModel;

    private LinearLayout contentLayout;
    private LinearLayout errorLayout;

    private FindAirNavigationBar navigationBar;

    private TextView medicationName;
    private TextView medicationType;
    private ImageView medicationImage;
    private LinearLayout deviceLinkLayout;
    private ImageView deviceImage;
    private TextView deviceName;

    private TextView allUsagesText;
    private TextView todayUsagesText;
    private TextView averageDailyText;
    private TextView plannedUsagesCountText;
    private LinearLayout emptyPlannedUsagesLayout;

    private RecyclerView plannedUsagesRecyclerView;
    private PlannedUsageAdapter plannedUsagesAdapter;

    private TextView remainingUsagesText;
    private TextView lastChangeText;
    private TextView predictedChangeText;

    /**
     * Created on first registration in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver medicationChangeReceiver;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Only RESULT_OK with data applies the "resultjson" extra to the view model
     * and reloads; a cancelled editor changes nothing.
     */
    private final ActivityResultLauncher<Intent> editReminderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            viewModel.updateReminderFromJson(intent.getStringExtra("resultjson"));
            refreshData();
        }
    });

    /**
     * Holds only the dialogs from showRemoveConnectedDialog and showDeleteDialog; the other
     * dialogs here are shown without being stored.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate so the window is configured before the
        // content is created.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_view_medication);

        // Views come first because renderState writes into them, and the receiver comes last
        // because its onReceive uses the view model.
        setupViews();
        setupViewModel();
        registerMedicationReceiver();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is closed first so it does not outlive the activity's window.
        dismissDialog();
        if (medicationChangeReceiver != null) {
            unregisterReceiver(medicationChangeReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made on screens opened from here, such as the
        // medication editor.
        refreshData();
    }

    public void refreshData() {
        viewModel.refreshAsync();
    }

    private void setupViews() {
        // The spacer's minimum height follows the status bar's top inset, keeping content below it
        // while drawing edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.top_display_cutout_spacer),
            new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    v.setMinimumHeight(insets.getInsets(WindowInsetsCompat.Type.statusBars()).top);
                    return insets;
                }
            }
        );

        // The bottom margin is set to the system bars' bottom inset; the cast assumes the parent
        // gives this view margin layout params.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.remaining_usages_layout),
            new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                    mlp.bottomMargin = bars.bottom;
                    v.setLayoutParams(mlp);
                    return insets;
                }
            }
        );

        contentLayout = findViewById(R.id.view_medication_content_layout);
        errorLayout = findViewById(R.id.error_layout);

        findViewById(R.id.back_button).setOnClickListener(this::onBackClicked);

        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onNavigationBackClicked);

        medicationName = findViewById(R.id.medication_name);
        medicationType = findViewById(R.id.medication_type);
        medicationImage = findViewById(R.id.medication_image);

        deviceLinkLayout = findViewById(R.id.device_link_indicator_layout);
        deviceImage = findViewById(R.id.device_image);
        deviceName = findViewById(R.id.device_name);
        deviceLinkLayout.setOnClickListener(this::openDeviceScreen);

        findViewById(R.id.edit_medication_button).setOnClickListener(this::openEditMedication);
        findViewById(R.id.delete_medication_button).setOnClickListener(this::onDeleteMedicationClicked);

        allUsagesText = findViewById(R.id.all_usages_text);
        todayUsagesText = findViewById(R.id.today_usages_text);
        averageDailyText = findViewById(R.id.average_daily_text);
        plannedUsagesCountText = findViewById(R.id.planned_usages_count_text);

        emptyPlannedUsagesLayout = findViewById(R.id.empty_planned_usages);

        findViewById(R.id.add_planned_usage_button).setOnClickListener(this::onAddPlannedUsageClicked);

        plannedUsagesRecyclerView = findViewById(R.id.planned_usages_recycler_view);
        plannedUsagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row callbacks route removal through onUsageRemoveRequested and editing through
        // onEditUsageRequested.
        plannedUsagesAdapter = new PlannedUsageAdapter(this::onUsageRemoveRequested, this::onEditUsageRequested);
        plannedUsagesRecyclerView.setAdapter(plannedUsagesAdapter);

        remainingUsagesText = findViewById(R.id.remaining_usages_text);

        lastChangeText = findViewById(R.id.last_change_text);
        predictedChangeText = findViewById(R.id.predicted_change_text);

        findViewById(R.id.reset_medication_package_button).setOnClickListener(this::onResetPackageClicked);
    }

    private void setupViewModel() {
        // Both intent extras feed the factory: isBottleRescue defaults to true and
        // isIndexOfRegularBottle to -1 when absent.
        viewModel = new ViewModelProvider(this, new DrugViewModel.Factory(
            getApplication(),
            getIntent().getBooleanExtra("eu.soltavia.isBottleRescue", true),
            getIntent().getIntExtra("eu.soltavia.isIndexOfRegularBottle", -1)
        )).get(DrugViewModel.class);

        // Bound to this activity's lifecycle, so states are delivered only while it is active.
        viewModel.getStateLiveData().observe(this, this::renderState);
    }

    private void renderState(Resource<ReminderState2> state) {
        // This intent-based title is what stays shown for LOADING and ERROR; SUCCESS and RELOADING
        // set it again from the view model.
        boolean isPrimary = getIntent().getBooleanExtra("eu.soltavia.isBottleRescue", true);

        navigationBar.setTitle(isPrimary ? R.string.rescue_medication : R.string.regular_medication);
        // LOADING hides both layouts, ERROR shows only the error layout, and SUCCESS and RELOADING
        // render the data; any other status leaves the views as they are.
        switch (state.getStatus()) {
            case LOADING:
                errorLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);

                break;

            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);

                break;

            case SUCCESS:
            case RELOADING:
                // Missing data is shown like an error, and the method returns before touching any
                // data field.
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    return;
                }

                // This flag picks the title, and the same value selects which stored device type
                // getDeviceLabel reads.
                boolean isRescue = viewModel.isPremium();
                navigationBar.setTitle(isRescue ? R.string.rescue_medication : R.string.regular_medication);
                // The name and note are joined through the two_separated_strings format resource.
                medicationName.setText(getString(
                    R.string.two_separated_strings,
                    state.getData().name(),
                    state.getData().note()
                ));
                medicationType.setText(state.getData().sound());
                // hour() supplies the image resource and minute() its drawable level.
                medicationImage.setImageResource(state.getData().hour());
                medicationImage.setImageLevel(state.getData().minute());

                String deviceNameString = getDeviceLabel(isRescue);
                // The device row appears only when enabled() is true and a device type is stored
                // for the chosen slot; otherwise it is hidden.
                if (state.getData().enabled() && deviceNameString != null) {
                    Glide.with(this)
                        .load(state.getData().repeatCount())
                        .into(deviceImage);
                    deviceName.setText(deviceNameString);
                    deviceLinkLayout.setVisibility(View.VISIBLE);
                } else {
                    deviceLinkLayout.setVisibility(View.GONE);
                }

                errorLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                allUsagesText.setText(String.valueOf(state.getData().schedule().getUsageCount()));
                todayUsagesText.setText(String.valueOf(state.getData().schedule().getThreadId()));
                // "###.#" keeps at most one fraction digit and drops a trailing zero: 2.46 shows
                // as "2.5" and 3.0 as "3".
                averageDailyText.setText(
                    new DecimalFormat("###.#").format(state.getData().schedule().getAverageUsage())
                );

                // The count is the size of the occurrences map; an empty map swaps the list for
                // the empty placeholder.
                plannedUsagesCountText.setText(String.valueOf(state.getData().occurrences().size()));
                if (state.getData().occurrences().isEmpty()) {
                    plannedUsagesRecyclerView.setVisibility(View.GONE);
                    emptyPlannedUsagesLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyPlannedUsagesLayout.setVisibility(View.GONE);
                    // Each render hands the adapter a fresh list built from the map's entries.
                    plannedUsagesAdapter.submitList(
                        new ArrayList<>(state.getData().occurrences().entrySet())
                    );
                    plannedUsagesRecyclerView.setVisibility(View.VISIBLE);
                }

                // getTotalDays fills the first number in the format and getDaysLeft the second.
                remainingUsagesText.setText(getString(
                    R.string.number_out_of_number,
                    state.getData().schedule().getTotalDays(),
                    state.getData().schedule().getDaysLeft()
                ));

                // Both dates use the same locale-dependent format, applied to their millisecond
                // values.
                Format dateFormat = DateFormatProvider.getDateFormat(Locale.getDefault());
                lastChangeText.setText(
                    dateFormat.format(state.getData().schedule().getStartDate().getTimeInMillis())
                );
                predictedChangeText.setText(
                    dateFormat.format(state.getData().schedule().getEndDate().getTimeInMillis())
                );

                break;

            default: break;
        }
    }

    /**
     * Returns null when no device type is stored for the chosen slot, which hides the device row.
     * Otherwise the result is the base device name plus a space and the type's name, e.g. ELLIPTA
     * gives base + " " + the ellipta string; a type without a case gets the base name alone.
     */
    private String getDeviceLabel(boolean isPrimary) {
        IntentFilters.InhalerType linkedDevice = isPrimary
            ? Prefs.getPrimaryDeviceType(this)
            : Prefs.getSecondaryDeviceType(this);
        if (linkedDevice == null) {
            return null;
        }

        String deviceNameString = getString(R.string.findair_one);
        switch (linkedDevice) {
            case PMDI:
                deviceNameString += " " + getString(R.string.pmdi);
                break;

            case ELLIPTA:
                deviceNameString += " " + getString(R.string.ellipta);
                break;

            case TURBUHALER:
                deviceNameString += " " + getString(R.string.turbuhaler);
                break;

            case EASYHALER:
                deviceNameString += " " + getString(R.string.easyhaler);
                break;

            case DISKUS:
                deviceNameString += " " + getString(R.string.diskus);
                break;

            default:
                break;
        }

        return deviceNameString;
    }

    private void onBackClicked(View view) {
        // Going through the dispatcher lets registered back callbacks run, as with the system back
        // gesture.
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onNavigationBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void openDeviceScreen(View view) {
        Intent intent = new Intent(this, MyDeviceActivity.class);
        // The device screen gets PRIMARY when isPremium is true and SECONDARY otherwise.
        intent.putExtra(
            "eu.soltavia.deviceImportanceExtra",
            viewModel.isPremium() ? IntentFilters.UserRole.PRIMARY : IntentFilters.UserRole.SECONDARY
        );
        startActivity(intent);
    }

    private void openEditMedication(View view) {
        Bundle params = new Bundle();
        // The analytics parameter is "rescue" or "regular" from the same isPremium flag used for
        // the title.
        params.putString("type_of_medication", viewModel.isPremium() ? "rescue" : "regular");

        viewModel.logEvent("edit_medication", params);

        Intent intent = new Intent(this, AddEditMedicationActivity.class);
        intent.putExtra("isAddingNewMedication", false);
        intent.putExtra("isRescue", viewModel.isPremium());
        intent.putExtra("medicationId", viewModel.getDrugIndex());
        intent.putExtra("isCombined", viewModel.hasPremiumDrugStats());
        // An existing editor instance in the task is brought to the front instead of being stacked
        // again.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    private void onResetPackageClicked(View view) {
        // The dialog cannot be dismissed by tapping outside; only the positive button runs
        // resetPackage.
        new AlertDialogBuilder(this)
            .setCancelable(false)
            .setTitle(R.string.change_medication_package)
            .setMessage(R.string.are_you_sure_to_change_medication_package)
            .setPositiveButton(R.string.confirm_restart_bottle, this::resetPackage)
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private void resetPackage(AlertDialogBuilder builder) {
        Bundle params = new Bundle();
        params.putString("type_of_medication", viewModel.isPremium() ? "rescue" : "regular");

        viewModel.logEvent("reset_medication_package", params);

        // refreshData is handed over as the completion callback, while the dialog is dismissed at
        // once without waiting for it.
        viewModel.replaceBottle(this::refreshData);
        builder.dismiss();
    }

    private void onDeleteMedicationClicked(View view) {
        // The address that is checked depends on isPremium; when it is present the
        // remove-with-device dialog is shown, otherwise the plain delete dialog. Both end in
        // resetAsync.
        if (viewModel.isPremium()) {
            if (viewModel.hasPrimaryAddress()) {
                showRemoveConnectedDialog();
            } else {
                showDeleteDialog();
            }
        } else {
            if (viewModel.hasSecondaryAddress()) {
                showRemoveConnectedDialog();
            } else {
                showDeleteDialog();
            }
        }
    }

    private void onAddPlannedUsageClicked(View view) {
        viewModel.logEvent("add_planned_usage", null);

        // The fetched reminder is opened as a new usage, so no drugActionType extra is added.
        viewModel.fetchFirstReminder(this::onAddUsageSaved);
    }

    private void onAddUsageSaved(ReminderDO reminder) {
        openReminderEditor(reminder, false);
    }

    private void onUsageRemoveRequested(ReminderDO reminderDO, int usageCount) {
        // A non-premium medication keeps at least one usage: with usageCount 1 the user is offered
        // an edit instead, while with usageCount 2, or any premium medication, the delete
        // confirmation appears.
        if (usageCount <= 1 && !viewModel.isPremium()) {
            showCannotRemoveLastUsageDialog(reminderDO);
        } else {
            showDeleteReminderDialog(reminderDO);
        }
    }

    private void onEditUsageRequested(ReminderDO reminderDO) {
        openReminderEditor(reminderDO, true);
    }

    private void openReminderEditor(ReminderDO reminderDO, boolean isExisting) {
        Intent intent = new Intent(this, EditReminderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The reminder travels as Gson JSON under "reminderjson"; drugActionType 2 marks an
        // existing reminder, and the result returns through editReminderLauncher.
        intent.putExtra("reminderjson", new Gson().toJson(reminderDO));
        if (isExisting) {
            intent.putExtra("drugActionType", 2);
        }

        Bundle params = new Bundle();
        params.putString("reminder_id", reminderDO.getReminderId());

        viewModel.logEvent("edit_planned_usage", params);

        editReminderLauncher.launch(intent);
    }

    private void registerMedicationReceiver() {
        // Repeat calls reuse the same receiver object, though each call registers it again.
        if (medicationChangeReceiver == null) {
            // Follows a changed medication id, then reloads the shown data
            medicationChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The drug index changes only when the changed-id flag is set and the id is
                    // not -1; the reload below runs for every broadcast either way.
                    if (intent.getBooleanExtra("eu.soltavia.hasMedicationIdChangedExtra", false)) {
                        int medicationId = intent.getIntExtra("eu.soltavia.medicationIdExtra", -1);
                        if (medicationId != -1) {
                            viewModel.setDrugIndex(medicationId);
                        }
                    }

                    viewModel.refreshAsync();
                }
            };
        }

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, medicationChangeReceiver, IntentFilters.databaseSavedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void showRemoveConnectedDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this)
            .setTitle(R.string.remove_medication_along_with_device)
            .setMessage(R.string.remove_medication_along_with_device_description)
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false);

        // The buttons are fetched before the positive action is set so the lambda can turn them
        // into a progress state. The red negative button is the one passed to
        // removeConnectedMedication as its cancel button.
        FindAirButton positiveButton = builder.getPositiveButton();
        FindAirButton negativeButton = builder.getNegativeButton();
        negativeButton.setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
        builder.setPositiveButton(R.string.remove, infoBuilder -> {
            removeConnectedMedication(negativeButton, positiveButton, infoBuilder);
        });

        // Stored so onRescueMedicationRemoved or onDestroy can close it.
        dialog = builder.create();
        dialog.show();
    }

    private void showCannotRemoveLastUsageDialog(ReminderDO reminderDO) {
        // Choosing edit opens the reminder as an existing one and then closes this dialog.
        new AlertDialogBuilder(this)
            .setPositiveButton(R.string.edit, dialog -> editReminder(reminderDO, dialog))
            .setNegativeButton(R.string.cancel, null)
            .setTitle(R.string.cannot_remove_last_planned_usage)
            .setMessage(R.string.cannot_remove_last_planned_usage_description)
            .show();
    }

    private void showDeleteDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this)
            .setTitle(R.string.delete_drug_confirm_title)
            .setMessage(R.string.delete_drug_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setCancelable(false);

        FindAirButton positiveButton = builder.getPositiveButton();
        FindAirButton negativeButton = builder.getNegativeButton();
        negativeButton.setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
        builder.setPositiveButton(R.string.remove, infoBuilder -> {
            removeMedication(negativeButton, positiveButton, infoBuilder);
        });

        dialog = builder.create();
        dialog.show();
    }

    private void showDeleteReminderDialog(ReminderDO reminderDO) {
        // This dialog is not kept in the dialog field, so onDestroy does not dismiss it.
        AlertDialogBuilder builder = new AlertDialogBuilder(this)
            .setPositiveButton(R.string.delete, dialog -> deleteReminder(reminderDO, dialog))
            .setNegativeButton(R.string.cancel, null)
            .setTitle(R.string.deleting_reminder1)
            .setMessage(R.string.deleting_reminder2);

        FindAirButton negativeButton = builder.getNegativeButton();
        negativeButton.setBackgroundDrawableColor(
            ResourcesCompat.getColor(getResources(), R.color.findair_red, null)
        );

        builder.show();
    }

    private void dismissDialog() {
        // The field is cleared only when the dialog was showing; a hidden one stays referenced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The cancel button becomes a disabled, animated "removing" indicator and the positive button
     * stops taking clicks, so the removal cannot be started twice. The cast requires
     * loading_animation to be an AnimationDrawable. When resetAsync completes, onMedicationRemoved
     * closes the dialog and the screen.
     */
    private void removeMedication(FindAirButton cancelButton, FindAirButton positiveButton, AlertDialogBuilder infoBuilder) {
        cancelButton.setText(R.string.removing);
        cancelButton.setButtonIcon(R.drawable.loading_animation);
        ((AnimationDrawable) cancelButton.getButtonIcon()).start();
        cancelButton.setEnabled(false);
        positiveButton.setClickable(false);

        Bundle params = new Bundle();
        params.putString("type_of_medication", viewModel.isPremium() ? "rescue" : "regular");

        viewModel.logEvent("remove_medication", params);

        viewModel.resetAsync(this::onMedicationRemoved);
    }

    /**
     * Same progress handling as removeMedication, but it logs a different event and completes
     * through onRescueMedicationRemoved.
     */
    private void removeConnectedMedication(FindAirButton cancelButton, FindAirButton positiveButton, AlertDialogBuilder infoBuilder) {
        cancelButton.setText(R.string.removing);
        cancelButton.setButtonIcon(R.drawable.loading_animation);
        ((AnimationDrawable) cancelButton.getButtonIcon()).start();
        cancelButton.setEnabled(false);
        positiveButton.setClickable(false);

        Bundle params = new Bundle();
        params.putString("type_of_medication", viewModel.isPremium() ? "rescue" : "regular");

        viewModel.logEvent("remove_connected_medication", params);

        viewModel.resetAsync(this::onRescueMedicationRemoved);
    }

    /**
     * Dismisses the stored dialog before finishing so no window is left open.
     */
    private void onRescueMedicationRemoved() {
        dismissDialog();
        finish();
    }

    private void onMedicationRemoved() {
        dismissDialog();
        finish();
    }

    private void editReminder(ReminderDO reminderDO, AlertDialogBuilder builder) {
        openReminderEditor(reminderDO, true);

        builder.dismiss();
    }

    private void deleteReminder(ReminderDO currentReminder, AlertDialogBuilder builder) {
        Bundle params = new Bundle();
        params.putString("reminder_id", currentReminder.getReminderId());

        viewModel.logEvent("remove_planned_usage", params);

        // The reminder is removed and a reload is requested immediately, before the dialog closes.
        viewModel.removeReminder(currentReminder);
        refreshData();

        builder.dismiss();
    }
}
