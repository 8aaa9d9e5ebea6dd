/*
 * Runs the screen for adding or editing one medication: it wires up the views, builds a view model
 * from intent extras, and fills the screen from three observed streams (medication details,
 * package sizes and planned usages). Picking a package size in a single-select grid sets the view
 * model's end time and the seek bar maximum, and the seek bar progress feeds the view model's
 * start time as the remaining usage count. Planned usages are edited in EditReminderActivity
 * through a result launcher, and each returned reminder JSON is handed to the view model before
 * the reminders are reloaded. Confirm asks the view model to save, and SaveResultCallback either
 * finishes with the medication id or shows a dialog. setUpViews runs before setUpViewModel because
 * the observers write into fields that setUpViews assigns.
 */
package eu.soltavia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StableIdKeyProvider;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.ReminderDO;
import com.google.gson.Gson;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.ReminderState2;
import eu.soltavia.utils.ContainerSizeAdapter;
import eu.soltavia.utils.PlannedUsageAdapter;
import eu.soltavia.utils.ReminderViewModel2;
import eu.soltavia.utils.ThreadKeys;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import app.form.AlertDialogBuilder;
import app.form.FormInputField;

import java.util.ArrayList;
import java.util.Map;

/**
 * On a successful save, finishes with RESULT_OK and the selected medication id under
 * "eu.soltavia.medicationIdExtra".
 */
public class AddEditMedicationActivity extends AppCompatActivity {

    /**
     * Created in setUpViewModel; holds the end time (selected package size, used as the seek bar
     * maximum) and the start time (seek bar progress, the remaining usages).
     */
    private ReminderViewModel2 viewModel;

    private RecyclerView containerRecyclerView;
    private ContainerSizeAdapter containerAdapter;

    /**
     * Maps a touch in the package size grid to selection details, so the SelectionTracker knows
     * which size was tapped.
     */
    private class UsageDetailsLookup extends ItemDetailsLookup<Long> {
        // Key reported for touches outside of any package size item.
        private final long noItemKey = 10000;

        @Override
        public ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
            // Returns null when the touch falls between or outside the grid cells.
            View view = containerRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                // The cast holds because every child comes from ContainerSizeAdapter.
                return ((ContainerSizeAdapter.ContainerSizeViewHolder) containerRecyclerView.getChildViewHolder(view))
                        .createItemDetails();
            }
            // A placeholder for empty space; both selection predicates refuse noItemKey, so
            // tapping empty grid space never changes the selection.
            return new ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    return (int) noItemKey;
                }

                @Override
                public Long getSelectionKey() {
                    return noItemKey;
                }
            };
        }
    }

    private UsageDetailsLookup detailsLookup;
    private SelectionTracker<Long> selectionTracker;

    /**
     * Its maximum is the selected package size and its progress is the remaining usages; both are
     * 0 while sizes are loading or failed.
     */
    private SeekBar remainingUsagesSeekBar;
    private TextView remainingUsagesText;

    private PlannedUsageAdapter plannedUsagesAdapter;

    private FindAirNavigationBar navigationBar;

    private ImageView medicationImage;
    private TextView medicationNameText;
    private TextView medicationTypeText;

    /**
     * Shown whenever there are no planned usages to list, and also during loading and on error.
     */
    private LinearLayout emptyPlannedUsagesView;

    /**
     * Registered as a field initializer, so the registration happens before the activity reaches
     * STARTED, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Intent> editReminderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onEditReminderResult);

    /**
     * A RESULT_OK result with data applies the returned reminder. Any other result code clears the
     * reminder that openEditReminder marked as being edited. A RESULT_OK result without data
     * changes nothing.
     */
    private void onEditReminderResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData() != null) {
                // The background dialog is shown before the reminder JSON is applied and the list
                // reloaded.
                if (viewModel.consumeBackgroundFlag()) {
                    showRunInBackgroundDialog();
                }

                viewModel.handleReminderJson(result.getData().getStringExtra("resultjson"));
                viewModel.reloadReminders();
            }
        }
        else {
            viewModel.clearEditingReminder();
        }
    }

    /**
     * Each map entry pairs a reminder with a Calendar and an Integer. The entries are copied into
     * a new list because submitList takes a List. A SUCCESS with null data returns early and
     * leaves the current list and empty view as they are.
     */
    private void onPlannedUsagesChanged(Resource<Map<ReminderDO, android.util.Pair<java.util.Calendar, Integer>>> viewState) {
        switch (viewState.getStatus()) {
            case LOADING:
            case ERROR: {
                plannedUsagesAdapter.submitList(new ArrayList<>());
                emptyPlannedUsagesView.setVisibility(View.VISIBLE);
                break;
            }
            case SUCCESS: {
                if (viewState.getData() == null) {
                    return;
                }

                // The list order follows the map's iteration order.
                plannedUsagesAdapter.submitList(new ArrayList<>(viewState.getData().entrySet()));

                if (viewState.getData().entrySet().isEmpty()) {
                    emptyPlannedUsagesView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyPlannedUsagesView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * LOADING, ERROR and a null SUCCESS all show "----" placeholders; medicationImage is left as
     * it was in those cases.
     */
    private void onMedicationChanged(Resource<ReminderState2> viewState) {
        switch (viewState.getStatus()) {
            case LOADING:
            case ERROR: {
                navigationBar.setTitle("----");
                medicationNameText.setText("----");
                medicationTypeText.setText("----");
                break;
            }
            case SUCCESS: {
                if (viewState.getData() == null) {
                    navigationBar.setTitle("----");
                    medicationNameText.setText("----");
                    medicationTypeText.setText("----");
                    return;
                }

                // The title is "Add" or "Edit" joined to the medication name, read from the same
                // isAddingNewMedication extra that was passed to the view model factory.
                navigationBar.setTitle(getString(R.string.two_separated_strings,
                        getString(getIntent().getBooleanExtra("isAddingNewMedication", false) ? R.string.add : R.string.edit),
                        viewState.getData().name()));
                medicationImage.setImageResource(viewState.getData().hour());
                medicationNameText.setText(getString(R.string.two_separated_strings,
                        viewState.getData().name(), viewState.getData().note()));
                medicationTypeText.setText(viewState.getData().sound());
                break;
            }
        }
    }

    /**
     * LOADING, ERROR and null data all empty the grid and zero the end time and the seek bar. The
     * end time is reset along with the bar, because onProgressChanged shows the view model's end
     * time.
     */
    private void onPackageSizesChanged(Resource<ThreadKeys> viewState) {
        switch (viewState.getStatus()) {
            case LOADING:
            case ERROR: {
                containerAdapter.submitList(new ArrayList<>());

                viewModel.setEndTime(0);
                remainingUsagesSeekBar.setMax(0);
                remainingUsagesSeekBar.setProgress(0);
                break;
            }
            case SUCCESS: {
                if (viewState.getData() == null) {
                    containerAdapter.submitList(new ArrayList<>());

                    viewModel.setEndTime(0);
                    remainingUsagesSeekBar.setMax(0);
                    remainingUsagesSeekBar.setProgress(0);
                    break;
                }
                // Unavailable ids are set before the list is submitted, because the selection
                // predicates and the adapter consult them.
                containerAdapter.setUnavailableIds(viewState.getData().getUnavailableSizes());
                containerAdapter.submitList(viewState.getData().getSizes());
                // Selection keys are package size values, so a grid item matches only if the
                // adapter's stable id equals its size. An accepted select fires
                // onSelectionChanged, which sets max and progress to the full size and logs
                // change_package_size.
                selectionTracker.select(viewState.getData().getSelectedSize());
                // These lines run after select, so the stored remaining usages replace the
                // full-size progress the observer set. Example: with size 200 and 150 remaining,
                // the observer sets 200/200, then this step sets max 200 and progress 150.
                viewModel.setEndTime(viewState.getData().getSelectedSize());
                remainingUsagesSeekBar.setMax((int) viewModel.getEndTime());
                remainingUsagesSeekBar.setProgress(viewState.getData().getRemainingUsages());
                break;
            }
        }
    }

    /**
     * Goes through the back dispatcher so any registered back handling applies. With the default
     * handling the activity finishes without setResult, so the caller receives RESULT_CANCELED.
     */
    private void onNavigationBackClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onCancelClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Saving runs in the view model; SaveResultCallback decides what the screen does next.
     */
    private void onConfirmClicked(View view) {
        viewModel.saveReminderChanges(new SaveResultCallback(this));
    }

    private void onEnterExactUsagesClicked(View view) {
        showExactUsagesDialog();
    }

    /**
     * When not in bottle mode, items at position 0 or 1 cannot be deleted, and the dialog offers
     * editing instead. In bottle mode every item goes to the delete confirmation.
     */
    private void onPlannedUsageItemClicked(ReminderDO reminderDO, int position) {
        if (position <= 1 && !viewModel.isBottleMode()) {
            showCannotRemoveLastUsageDialog(reminderDO);
        }
        else {
            showDeleteReminderDialog(reminderDO);
        }
    }

    /**
     * An existing reminder is opened in edit mode, so openEditReminder marks it as the editing
     * reminder and adds drugActionType.
     */
    private void onEditPlannedUsageRequested(ReminderDO rdo) {
        openEditReminder(rdo, true);
    }

    /**
     * A newly created reminder is opened without edit mode, so nothing is marked for clearing if
     * the editor is cancelled.
     */
    private void onPlannedUsageAdded(ReminderDO newReminderDO) {
        openEditReminder(newReminderDO, false);
    }

    private void onAddPlannedUsageClicked(View view) {
        viewModel.logAnalyticsEvent("add_planned_usage", null);
        // The view model creates the reminder and hands it back through the callback, which opens
        // the editor.
        viewModel.requestNewReminder(this::onPlannedUsageAdded);
    }

    /**
     * Empty or unparseable text (a value beyond int range, for example) leaves the count unchanged
     * and only dismisses the dialog. Values above the end time cannot reach this point, because
     * the text watcher disables the save button for them.
     */
    private void onExactUsagesEntered(FormInputField input, AlertDialogBuilder dialog) {
        Integer exactUsages = null;
        if (input.getText().length() > 0) {
            try {
                exactUsages = Integer.parseInt(input.getText().toString());
            }
            catch (NumberFormatException e) {
                // Do nothing.
            }
        }

        if (exactUsages != null) {
            Bundle params = new Bundle();
            params.putLong("remaining_usages", exactUsages);
            viewModel.logAnalyticsEvent("set_exact_remaining_usages", params);

            viewModel.setStartTime(exactUsages);
            // SeekBar clamps the value to its range and fires onProgressChanged, which sets the
            // start time again and refreshes the text. Example: typing "42" with max 200 gives
            // progress 42 and a start time of 42.
            remainingUsagesSeekBar.setProgress(exactUsages);
        }

        dialog.dismiss();
    }

    private void onRemoveReminderConfirmed(ReminderDO rdo, AlertDialogBuilder dialog) {
        Bundle params = new Bundle();
        params.putString("reminder_id", rdo.getReminderId());
        viewModel.logAnalyticsEvent("remove_planned_usage", params);

        // The reload makes the reminders observer refresh the list and the empty view.
        viewModel.deleteReminder(rdo);
        viewModel.reloadReminders();
        dialog.dismiss();
    }

    /**
     * Reached from the "cannot remove" dialog, where editing replaces the refused deletion.
     */
    private void onEditReminderConfirmed(ReminderDO rdo, AlertDialogBuilder dialog) {
        openEditReminder(rdo, true);
        dialog.dismiss();
    }
    
    /**
     * Logs set_when=now and opens RunAppInBackground; onRunLaterClicked only logs set_when=later.
     */
    private void onRunNowClicked(AlertDialogBuilder dialog) {
        Bundle params = new Bundle();
        params.putString("set_when", "now");
        viewModel.logAnalyticsEvent("set_work_in_background", params);
        startActivity(new Intent(this, RunAppInBackground.class));
        dialog.dismiss();
    }

    private void onRunLaterClicked(AlertDialogBuilder dialog) {
        Bundle params = new Bundle();
        params.putString("set_when", "later");
        viewModel.logAnalyticsEvent("set_work_in_background", params);
        dialog.dismiss();
    }

    private void setUpViews() {
        navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onNavigationBackClicked);
        // With edge-to-edge enabled, content draws under the status bar, so the bar's top margin
        // is pushed down by the status bar height.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.topMargin = bars.top;
                v.setLayoutParams(layoutParams);

                // The insets are returned unconsumed so other views, such as the cancel button,
                // still receive them.
                return insets;
            }
        });

        FindAirButton cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClicked);
        ViewCompat.setOnApplyWindowInsetsListener(cancelButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                // The bottom margin is the system bar height plus the pixel value ViewUtils.dpToPx
                // gives for 16, which keeps the button clear of the navigation bar.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.bottomMargin = bars.bottom + ViewUtils.dpToPx(AddEditMedicationActivity.this, 16);
                v.setLayoutParams(layoutParams);

                return insets;
            }
        });

        emptyPlannedUsagesView = findViewById(R.id.empty_planned_usages);
        emptyPlannedUsagesView.setVisibility(View.VISIBLE);

        medicationImage = findViewById(R.id.medication_image);
        medicationNameText = findViewById(R.id.medication_name);
        medicationTypeText = findViewById(R.id.medication_type);

        findViewById(R.id.confirm_button).setOnClickListener(this::onConfirmClicked);

        containerRecyclerView = findViewById(R.id.container_size_recycler_view);
        // The package size grid has four columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        containerRecyclerView.setLayoutManager(layoutManager);
         containerAdapter = new ContainerSizeAdapter();
         // Stable ids are required by StableIdKeyProvider and must be enabled before setAdapter,
         // because RecyclerView refuses the change once the adapter has observers.
         containerAdapter.setHasStableIds(true);
        containerRecyclerView.setAdapter(containerAdapter);

        detailsLookup = new UsageDetailsLookup();
        // The tracker id "none" keys its saved state; long storage matches the Long package size
        // keys.
        selectionTracker = new SelectionTracker.Builder<>("none",
                containerRecyclerView, new StableIdKeyProvider(containerRecyclerView),
                detailsLookup, StorageStrategy.createLongStorage())
                .withSelectionPredicate(new SelectionTracker.SelectionPredicate<Long>() {
                    @Override
                    public boolean canSelectMultiple() {
                        // Single-select: at most one package size is selected at a time.
                        return false;
                    }

                    @Override
                    public boolean canSetStateForKey(@NonNull Long key, boolean nextState) {
                        // Package sizes that are already added cannot be selected.
                        boolean isUnavailable = containerAdapter.getUnavailableIds().contains(key);
                        // Only a request to select an available, real item is allowed.
                        // Deselection, unavailable sizes and the placeholder key are all refused.
                        if (!isUnavailable && key != detailsLookup.noItemKey && nextState) {
                            return true;
                        }

                        // Sizes that are already added are refused with an explanation; a
                        // placeholder key is refused silently.
                        if (!containerAdapter.getUnavailableIds().isEmpty() && isUnavailable) {
                            showPackageSizeAlreadyAddedDialog();
                        }
                        return false;
                    }

                    @Override
                    public boolean canSetStateAtPosition(int position, boolean nextState) {
                        // The holder is null when the position is not laid out, and the request is
                        // then refused.
                        ContainerSizeAdapter.ContainerSizeViewHolder holder =
                                (ContainerSizeAdapter.ContainerSizeViewHolder)
                                        containerRecyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            // Applies the same rule as the key-based check, using the holder's key
                            // and falling back to noItemKey when that key is null.
                            long key = holder.createItemDetails().getSelectionKey() != null ?
                                    holder.createItemDetails().getSelectionKey() : detailsLookup.noItemKey;

                            boolean isUnavailable = containerAdapter.getUnavailableIds().contains(key);
                            if (!isUnavailable && key != detailsLookup.noItemKey && nextState) {
                                return true;
                            }
                            if (!containerAdapter.getUnavailableIds().isEmpty() && isUnavailable) {
                                showPackageSizeAlreadyAddedDialog();
                            }
                        }
                        return false;
                    }
                })
                .build();

        containerAdapter.setSelectionTracker(selectionTracker);
        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<Long>() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                // Reads the single selected key; with single-select there is at most one.
                Long key = selectionTracker.getSelection().iterator().next();
                // Choosing a new size treats the package as full. Example: picking 120 sets the
                // end time, the max and the progress all to 120.
                viewModel.setEndTime(key);
                remainingUsagesSeekBar.setMax((int) viewModel.getEndTime());
                remainingUsagesSeekBar.setProgress((int) viewModel.getEndTime());

                Bundle params = new Bundle();
                params.putLong("size", viewModel.getEndTime());
                viewModel.logAnalyticsEvent("change_package_size", params);
            }
        });

        remainingUsagesSeekBar = findViewById(R.id.remaining_usages_seek_bar);
        remainingUsagesText = findViewById(R.id.remaining_usages_text);
        // Fires for both user drags and programmatic setProgress, so the start time and the text
        // stay in sync with the bar.
        remainingUsagesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text reads the end time from the view model, which is why every caller
                // updates setEndTime before setMax and setProgress.
                viewModel.setStartTime(progress);
                remainingUsagesText.setText(getString(R.string.number_out_of_number,
                        viewModel.getStartTime(),
                        viewModel.getEndTime()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        findViewById(R.id.enter_exact_usages_button).setOnClickListener(this::onEnterExactUsagesClicked);

        RecyclerView plannedUsagesRecyclerView = findViewById(R.id.planned_usages_recycler_view);
        plannedUsagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The first callback receives the clicked reminder and its position; the second receives a
        // reminder whose edit was requested.
        plannedUsagesAdapter = new PlannedUsageAdapter(this::onPlannedUsageItemClicked,
                this::onEditPlannedUsageRequested);

        plannedUsagesRecyclerView.setAdapter(plannedUsagesAdapter);

        findViewById(R.id.add_planned_usage_button).setOnClickListener(this::onAddPlannedUsageClicked);
    }

    private void setUpViewModel() {
        // The factory takes the intent extras; missing flags default to false and a missing
        // medication id to -1. ViewModelProvider returns the same instance after a configuration
        // change.
        viewModel = new ViewModelProvider(this,
                new ReminderViewModel2.ReminderViewModelFactory(getApplication(),
                        getIntent().getBooleanExtra("isAddingNewMedication", false),
                        getIntent().getBooleanExtra("isRescue", false),
                        getIntent().getBooleanExtra("isCombined", false),
                        getIntent().getIntExtra("medicationId", -1))
        ).get(ReminderViewModel2.class);

        // The observers follow the activity lifecycle, so updates arrive only while it is at least
        // started.
        viewModel.getDrugLiveData().observe(this, this::onMedicationChanged);
        viewModel.getDoseLiveData().observe(this, this::onPackageSizesChanged);
        viewModel.getRemindersLiveData().observe(this, this::onPlannedUsagesChanged);

        // Starts loading the medication; the three observers receive the results.
        viewModel.reloadDrugState();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // EdgeToEdge.enable is called before super.onCreate, and the window feature is requested
        // before setContentView, which Android requires.
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_add_edit_medication);

        // Views first, so that observer callbacks find every field assigned.
        setUpViews();
        setUpViewModel();
    }

    private void showCannotRemoveLastUsageDialog(ReminderDO rdo) {
        // Offers Edit in place of the refused deletion; Cancel only closes the dialog.
        new AlertDialogBuilder(this)
                .setPositiveButton(R.string.edit, dialog -> onEditReminderConfirmed(rdo, dialog))
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.cannot_remove_last_planned_usage)
                .setMessage(R.string.cannot_remove_last_planned_usage_description)
                .show();
    }

    private void showPackageSizeAlreadyAddedDialog() {
        // Cannot be dismissed by tapping outside; only OK closes it.
        new AlertDialogBuilder(this)
                .setTitle(R.string.selected_package_size_already_added)
                .setMessage(R.string.selected_package_size_already_added_description)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showRunInBackgroundDialog() {
        // Each button closes the dialog after logging its choice; "set now" also opens
        // RunAppInBackground.
        new AlertDialogBuilder(this)
                .setTitle(R.string.run_in_background_dialog1)
                .setMessage(R.string.run_in_background_dialog2)
                .setPositiveButton(R.string.set_now, this::onRunNowClicked)
                .setNegativeButton(R.string.later, this::onRunLaterClicked)
                .show();
    }

    private void showDeleteReminderDialog(ReminderDO rdo) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(this)
                .setPositiveButton(R.string.delete, (dlg) -> onRemoveReminderConfirmed(rdo, dlg))
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.deleting_reminder1)
                .setMessage(R.string.deleting_reminder2);
        // The delete button is coloured red before the dialog is shown.
        dialog.getPositiveButton().setBackgroundDrawableColor(
                ResourcesCompat.getColor(getResources(), R.color.findair_red, null));
        dialog.show();
    }

    /**
     * Cannot be cancelled from outside; shown when a save finds nothing to save.
     */
    private void showAddReminderDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.add_reminder)
                .setMessage(R.string.add_reminder_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Both new and existing reminders go to EditReminderActivity as Gson JSON under
     * "reminderjson". REORDER_TO_FRONT brings an existing instance of that activity forward
     * instead of stacking another.
     */
    private void openEditReminder(ReminderDO rdo, boolean isEditing) {
        Intent intent = new Intent(this, EditReminderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("reminderjson", new Gson().toJson(rdo));

        // Edit mode adds drugActionType 2 and records the reminder in the view model, so a
        // cancelled result can clear it.
        if (isEditing) {
            intent.putExtra("drugActionType", 2);
            viewModel.setEditingReminder(rdo);
        }

        Bundle params = new Bundle();
        params.putString("reminder_id", rdo.getReminderId());
        // The edit_planned_usage event is logged whether the reminder is new or existing.
        viewModel.logAnalyticsEvent("edit_planned_usage", params);

        editReminderLauncher.launch(intent);
    }

    /**
     * The field is prefilled with the current start time and accepts digits only.
     */
    private void showExactUsagesDialog() {
        FormInputField input = new FormInputField(this);
        AlertDialogBuilder dialog = new AlertDialogBuilder(this)
                .setTitle(R.string.edit)
                .setMessage(R.string.fill_exact_dosage_count)
                .setView(input)
                .setPositiveButton(R.string.save, (dlg) -> onExactUsagesEntered(input, dlg));

        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(viewModel.getStartTime()));
        input.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // On empty text no branch runs, so the save button keeps its last state; saving
                // empty text changes nothing.
                if (input.getText().length() > 0) {
                    FindAirButton button = dialog.getPositiveButton();
                    Integer exactUsages = null;

                    try {
                        exactUsages = Integer.parseInt(s.toString());
                    }
                    catch (NumberFormatException e) {
                        // Do nothing.
                    }

                    // Example with end time 200: "250" shows the error and disables save, while
                    // "180" clears the error and enables it.
                    if (exactUsages != null && exactUsages > viewModel.getEndTime()) {
                        input.setError(getString(R.string.fill_exact_error));
                        button.setEnabled(false);
                    }
                    else {
                        input.setError(null);
                        button.setEnabled(true);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Holds the activity explicitly; it is passed to the view model, which reports the outcome of
     * a save.
     */
    private static class SaveResultCallback implements ReminderViewModel2.SaveListener {
        final AddEditMedicationActivity activity;

        SaveResultCallback(AddEditMedicationActivity activity) {
            this.activity = activity;
        }

        private void showAddReminderOnUi() {
            activity.showAddReminderDialog();
        }

        @Override
        public void onSaved() {
            Bundle params = new Bundle();
            // The same selected drug id is logged and returned to the caller.
            params.putLong("medication_id", activity.viewModel.getSelectedDrugId());
            activity.viewModel.logAnalyticsEvent("save_medication", params);

            Intent data = new Intent();
            data.putExtra("eu.soltavia.medicationIdExtra", activity.viewModel.getSelectedDrugId());
            activity.setResult(RESULT_OK, data);
            activity.finish();
        }

        @Override
        public void onNothingToSave() {
            // runOnUiThread runs the dialog at once on the main thread, or posts it there from any
            // other thread.
            activity.runOnUiThread(this::showAddReminderOnUi);
        }
    }
}
