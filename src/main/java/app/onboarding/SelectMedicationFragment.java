/*
 * Lets the user choose which medication a newly found device belongs to: a single rescue
 * medication, or one of the regular medications. On each refresh, the view model publishes the
 * rescue item and the regular list as a Resource. renderState turns it into a layout for each
 * section: an assigned device, nothing added, or a selectable entry. Selecting an entry stores its
 * ordinal and role in the view model. Confirm reports them to MedicationSelectListener and locks
 * selection until resetRemovalState is called. Removal goes through a confirmation dialog, whose
 * async callbacks clear a removed selection and trigger a reload.
 */
package app.onboarding;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.AlertDialogBuilder;
import eu.soltavia.R;
import eu.soltavia.activities.MedicationsListActivity;
import eu.soltavia.activities.MyDeviceActivity;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.MedicationAdapter;
import eu.soltavia.utils.MedicationItem;
import eu.soltavia.utils.ReminderViewModel;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.util.List;

public class SelectMedicationFragment extends Fragment {

    /**
     * Starts disabled and is enabled only after an entry is selected. Its bottom margin follows
     * the system bar insets.
     */
    private FindAirButton confirmButton;
    private RecyclerView regularMedicationsList;
    private LinearLayout rescueMedicationLayout, noRescueInfo, noRegularInfo, addRegularButton, rescueDeviceInfo, regularDeviceInfo;
    private ImageView deleteButton, primaryDeviceIcon, secondaryDeviceIcon;
    private TextView rescueDescription, regularDescription, loadingText, medicationName, medicationType, dosagesLabel, dosagesText;

    private MedicationAdapter adapter;
    private ReminderViewModel viewModel;
    /**
     * Receives the confirmed choice. It has to be set through setListener before a confirm with a
     * valid selection reaches the listener call, or that call throws a NullPointerException.
     */
    private MedicationSelectListener listener;

    private FrameLayout chooseLayout;

    /**
     * Set when confirm is pressed and cleared only by resetRemovalState. While set, both selection
     * handlers return at once, so the choice being reported can't change under the spinner.
     */
    private boolean selectionInProgress = false;


    public void setListener(MedicationSelectListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs here rather than in onViewCreated, so every field and click listener is
        // ready before setupViewModel attaches the observer that reads them.
        View view = inflater.inflate(R.layout.fragment_select_medication_for_unknown_device, container, false);
        bindViews(view);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewModel();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen comes back, for example after returning from
        // MedicationsListActivity with a newly added medication. On first display, this runs right
        // after the load started in setupViewModel.
        viewModel.refreshProfileAsync();
    }


    private void bindViews(@NonNull View view) {
        confirmButton = view.findViewById(R.id.confirm_button);
        ViewCompat.setOnApplyWindowInsetsListener(confirmButton, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Keeps the button 16dp above the system bars. For example, a 48px navigation bar
                // on a density-2 screen gives 48 + 32 = 80px. The insets are returned unconsumed,
                // so other views still receive them.
                layoutParams.bottomMargin = systemInsets.bottom + ViewUtils.dpToPx(requireContext(), 16);
                view.setLayoutParams(layoutParams);
                return insets;
            }
        });

        rescueDescription = view.findViewById(R.id.rescue_medication_description);
        regularDescription = view.findViewById(R.id.regular_medications_description);
        loadingText = view.findViewById(R.id.loading_text);
        medicationName = view.findViewById(R.id.medication_name);
        medicationType = view.findViewById(R.id.medication_type);
        dosagesLabel = view.findViewById(R.id.number_of_dosages_text);
        dosagesText = view.findViewById(R.id.dosages);
        deleteButton = view.findViewById(R.id.delete_medication_button);

        primaryDeviceIcon = view.findViewById(R.id.connected_primary_device_icon);
        secondaryDeviceIcon = view.findViewById(R.id.connected_secondary_device_icon);

        rescueMedicationLayout = view.findViewById(R.id.rescue_medication_layout);
        noRescueInfo = view.findViewById(R.id.no_rescue_medication_info);
        noRegularInfo = view.findViewById(R.id.no_regular_medications_info);
        addRegularButton = view.findViewById(R.id.add_regular_medication_button);
        chooseLayout = view.findViewById(R.id.choose_medication_layout);
        rescueDeviceInfo = view.findViewById(R.id.device_connected_to_rescue_info);
        regularDeviceInfo = view.findViewById(R.id.device_connected_to_regular_info);

        // Each button is wired to the handler for its layout id, not its variable name: the button
        // with id add_now_rescue opens the rescue add flow, and the one with id add_now_regular
        // opens the regular flow.
        FindAirButton addRescueButton = view.findViewById(R.id.add_now_regular);
        FindAirButton addRegularBtn = view.findViewById(R.id.add_now_rescue);

        FindAirButton goToRescueDevice = view.findViewById(R.id.go_to_device_rescue);
        FindAirButton goToRegularDevice = view.findViewById(R.id.go_to_device_regular);

        regularMedicationsList = view.findViewById(R.id.regular_medications_recycler_view);
        regularMedicationsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter reports clicks by ordinal, the same key the view model uses for selection
        // and removal.
        adapter = new MedicationAdapter(
                this::onRegularRemoveRequested,
                this::onRegularMedicationSelected
        );
        regularMedicationsList.setAdapter(adapter);

        confirmButton.setEnabled(false);

        confirmButton.setOnClickListener(this::onConfirmClicked);

        addRegularBtn.setOnClickListener(this::onAddRescueClicked);
        addRescueButton.setOnClickListener(this::onAddNowRegularClicked);

        addRegularButton.setOnClickListener(this::onAddRegularListClicked);

        goToRescueDevice.setOnClickListener(this::onGoToRescueDeviceClicked);
        goToRegularDevice.setOnClickListener(this::onGoToRegularDeviceClicked);
    }


    private void setupViewModel() {
        // Calling create on the factory directly builds a new ReminderViewModel each time the view
        // is created. The instance is not taken from the activity's ViewModelStore, so it isn't
        // shared or kept across view recreation.
        viewModel = new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()).create(ReminderViewModel.class);

        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so renderState never touches views from a destroyed view.
        viewModel.getProfileState().observe(getViewLifecycleOwner(), this::renderState);

        // Automatically loads existing data when opening
        viewModel.refreshProfileAsync();
    }


    /**
     * Shows or hides each section according to the Resource status. Only LOADING, SUCCESS and
     * RELOADING are handled. Any other status leaves the views as they were. RELOADING is drawn
     * like SUCCESS, so the last data stays on screen during a refresh instead of falling back to
     * the loading text.
     */
    private void renderState(Resource<Pair<MedicationItem, List<MedicationItem>>> state) {
        switch (state.getStatus()) {
            case LOADING: {
                chooseLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                break;
            }
            case SUCCESS:
            case RELOADING: {
                Pair<MedicationItem, List<MedicationItem>> data = state.getData();
                // With no data yet, the screen looks the same as LOADING, and nothing below runs.
                if (data == null) {
                    chooseLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.VISIBLE);
                    break;
                } else {
                    chooseLayout.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                }

                // First handling the rescue option
                if (viewModel.hasPrimaryDrug()) {
                    rescueMedicationLayout.setVisibility(View.GONE);
                    noRescueInfo.setVisibility(View.GONE);
                    rescueDeviceInfo.setVisibility(View.VISIBLE);
                    rescueDescription.setVisibility(View.GONE);

                    setDeviceIcon(viewModel.getPrimaryDrugId(), primaryDeviceIcon);
                } else {
                    if (data.first == null) {
                        rescueMedicationLayout.setVisibility(View.GONE);
                        noRescueInfo.setVisibility(View.VISIBLE);
                        rescueDeviceInfo.setVisibility(View.GONE);
                        rescueDescription.setVisibility(View.GONE);
                    } else if (data.first.isEnabled()) {
                        rescueMedicationLayout.setVisibility(View.GONE);
                        noRescueInfo.setVisibility(View.GONE);
                        rescueDeviceInfo.setVisibility(View.VISIBLE);
                        rescueDescription.setVisibility(View.GONE);

                        // The value returned by getInterval() is what this branch hands to
                        // setDeviceIcon as the drawable resource.
                        setDeviceIcon(data.first.getInterval(), primaryDeviceIcon);
                    } else {
                        rescueMedicationLayout.setVisibility(View.VISIBLE);
                        noRescueInfo.setVisibility(View.GONE);
                        rescueDeviceInfo.setVisibility(View.GONE);
                        rescueDescription.setVisibility(View.VISIBLE);

                        // The getContext() check is here because bindRescueMedication calls
                        // requireContext, which throws once the fragment is detached.
                        if (getContext() != null) {
                            bindRescueMedication(data.first);
                        }
                    }
                }

                // And now similar for regular drugs
                if (viewModel.hasSecondaryDrug()) {
                    regularMedicationsList.setVisibility(View.GONE);
                    noRegularInfo.setVisibility(View.GONE);
                    regularDeviceInfo.setVisibility(View.VISIBLE);
                    regularDescription.setVisibility(View.GONE);
                    addRegularButton.setVisibility(View.GONE);

                    setDeviceIcon(viewModel.getSecondaryDrugId(), secondaryDeviceIcon);
                    // Leaves the switch early. The regular list is not submitted to the adapter,
                    // so it keeps whatever list it last received.
                    break;
                }

                // Assumes data.second is non-null whenever data is. An empty list shows the
                // no-regular hint, with no add button.
                if (data.second.isEmpty()) {
                    regularMedicationsList.setVisibility(View.GONE);
                    noRegularInfo.setVisibility(View.VISIBLE);
                    regularDeviceInfo.setVisibility(View.GONE);
                    regularDescription.setVisibility(View.GONE);
                    addRegularButton.setVisibility(View.GONE);
                } else {
                    // If any regular item is enabled, the section shows that item's device instead
                    // of the list. For example, [disabled, enabled] gives index 1, and item 1
                    // supplies the icon.
                    int rescueIndex = findRescueIndex(data.second);

                    if (rescueIndex != -1) {
                        regularMedicationsList.setVisibility(View.GONE);
                        noRegularInfo.setVisibility(View.GONE);
                        regularDeviceInfo.setVisibility(View.VISIBLE);
                        regularDescription.setVisibility(View.GONE);
                        addRegularButton.setVisibility(View.GONE);

                        setDeviceIcon(data.second.get(rescueIndex).getInterval(), secondaryDeviceIcon);
                    } else {
                        regularMedicationsList.setVisibility(View.VISIBLE);
                        noRegularInfo.setVisibility(View.GONE);
                        regularDeviceInfo.setVisibility(View.GONE);
                        regularDescription.setVisibility(View.VISIBLE);
                        addRegularButton.setVisibility(View.VISIBLE);
                        adapter.submitList(data.second);
                    }
                }

                break;
            }
        }
    }


    /**
     * Returns the position of the first enabled item, or -1 when none is enabled or the list is
     * empty. For example, [disabled, enabled, enabled] returns 1.
     */
    private int findRescueIndex(List<MedicationItem> medications) {
        int index = 0;
        for (MedicationItem medication : medications) {
            if (medication.isEnabled()) return index;
            index++;
        }
        return -1;
    }


    private void setDeviceIcon(@Nullable Integer deviceResId, @NonNull ImageView imageView) {
        // A null id leaves the icon the ImageView already shows.
        if (deviceResId != null)
            imageView.setImageResource(deviceResId);
    }


    private void bindRescueMedication(@NonNull MedicationItem medication) {

        ((ImageView) rescueMedicationLayout.findViewById(R.id.medication_image))
                .setImageResource(medication.getImageRes());
        ((TextView) rescueMedicationLayout.findViewById(R.id.medication_name))
                .setText(requireContext().getString(R.string.two_separated_strings, medication.getFirstPart(), medication.getSecondPart()));
        ((TextView) rescueMedicationLayout.findViewById(R.id.medication_type))
                .setText(medication.getTitle());
        ((TextView) rescueMedicationLayout.findViewById(R.id.dosages))
                .setText(String.valueOf(medication.getDosageCount()));

        // Both listeners are replaced on every render, so they always act on the latest rescue
        // item rather than one captured earlier.
        deleteButton.setOnClickListener(v -> onRescueDeleteClicked(medication, v));
        rescueMedicationLayout.setOnClickListener(v -> onRescueSelected(medication, v));
    }


    private void onAddRescueClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "rescue");
        viewModel.logEvent("add_new_medication", bundle);

        Intent addMedicationIntent = new Intent(requireContext(), MedicationsListActivity.class);
        // Only the rescue flow sends extras ("rescue" and "combined"). Both regular flows start
        // MedicationsListActivity without extras.
        addMedicationIntent.putExtra("rescue", true);
        addMedicationIntent.putExtra("combined", true);
        startActivity(addMedicationIntent);
    }


    private void onAddNowRegularClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "regular");
        viewModel.logEvent("add_new_medication", bundle);

        Intent addMedicationIntent = new Intent(requireContext(), MedicationsListActivity.class);
        startActivity(addMedicationIntent);
    }


    private void onAddRegularListClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("type_of_medication", "regular");
        viewModel.logEvent("add_new_medication", bundle);

        Intent addMedicationIntent = new Intent(requireContext(), MedicationsListActivity.class);
        startActivity(addMedicationIntent);
    }


    private void onGoToRescueDeviceClicked(View view) {
        Intent addMedicationIntent = new Intent(requireContext(), MyDeviceActivity.class);
        // The role extra tells MyDeviceActivity which device to open: PRIMARY for the rescue
        // section here, SECONDARY for the regular section below.
        addMedicationIntent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.PRIMARY);
        startActivity(addMedicationIntent);
    }


    private void onGoToRegularDeviceClicked(View view) {
        Intent addMedicationIntent = new Intent(requireContext(), MyDeviceActivity.class);
        addMedicationIntent.putExtra("eu.soltavia.deviceImportanceExtra", IntentFilters.UserRole.SECONDARY);
        startActivity(addMedicationIntent);
    }


    private void onRescueSelected(MedicationItem medication, View view) {
        // Clearing first keeps a single selection across both sections. A highlighted regular row
        // is reset before the rescue card is highlighted.
        if (selectionInProgress) return;

        resetSelection();
        viewModel.setSelectedIndex(medication.getOrdinal());
        // PRIMARY marks the selection as rescue. onConfirmClicked passes this role to the
        // listener.
        viewModel.setPendingCallback(IntentFilters.UserRole.PRIMARY);
        confirmButton.setEnabled(true);
        rescueMedicationLayout.setBackgroundResource(R.drawable.rect_findair_blue_light_8dp);
        @ColorInt int whiteColor = ResourcesCompat.getColor(getResources(), R.color.findair_white, null);
        medicationName.setTextColor(whiteColor);
        medicationType.setTextColor(whiteColor);
        dosagesLabel.setTextColor(whiteColor);
        dosagesText.setTextColor(whiteColor);
        ImageViewCompat.setImageTintList(deleteButton, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.findair_white)));
    }


    private void onRescueDeleteClicked(MedicationItem medication, View view) {
        showRemoveDialog(true, medication.getOrdinal());
    }


    private void onRegularMedicationSelected(int ordinal) {
        // Unlike the rescue card, nothing is highlighted here. resetSelection only clears earlier
        // highlights.
        if (selectionInProgress) return;

        resetSelection();
        viewModel.setSelectedIndex(ordinal);
        viewModel.setPendingCallback(IntentFilters.UserRole.SECONDARY);
        confirmButton.setEnabled(true);
    }


    private void onRegularRemoveRequested(int ordinal) {
        showRemoveDialog(false, ordinal);
    }


    /**
     * The selection is read from the view model, not from the views. A cleared selection is index
     * -1 with a null role.
     */
    private void onConfirmClicked(View view) {
        int medicationId = viewModel.getSelectedIndex();
        IntentFilters.UserRole importance = viewModel.getPendingCallback();

        selectionInProgress = true;

        confirmButton.setEnabled(false);
        // The cast below works only if loading_animation is an animation-list drawable.
        confirmButton.setButtonIcon(R.drawable.loading_animation);

        ((AnimationDrawable) confirmButton.getButtonIcon()).start();

        // Without a complete selection, nothing is reported, but the button stays disabled with
        // its spinner until resetRemovalState is called.
        if (medicationId != -1 && importance != null) {
            Bundle bundle = new Bundle();
            // The int ordinal is widened to a long for the analytics bundle.
            bundle.putLong("medication_id", medicationId);
            bundle.putString("device_importance", importance.toString());
            viewModel.logEvent("select_medication_for_unknown_device", bundle);

            listener.onMedicationSelected(medicationId, importance);
        }
    }


    /**
     * Returns the selection to nothing chosen, in the view model, on the confirm button and in the
     * colors.
     */
    private void resetSelection() {
        confirmButton.setEnabled(false);
        viewModel.setSelectedIndex(-1);
        viewModel.setPendingCallback(null);

        // Only the rows currently attached to the RecyclerView are reset. The cast assumes every
        // child holder is a MedicationAdapter.MedicationViewHolder.
        for (int i = 0; i < regularMedicationsList.getChildCount(); i++) {
            MedicationAdapter.MedicationViewHolder holder =
                    (MedicationAdapter.MedicationViewHolder) regularMedicationsList.getChildViewHolder(regularMedicationsList.getChildAt(i));
            holder.resetColors();
        }
        rescueMedicationLayout.setBackgroundResource(R.drawable.rect_findair_white_8dp);
        @ColorInt int greyColor = ResourcesCompat.getColor(getResources(), R.color.findair_grey_dark, null);
        medicationName.setTextColor(greyColor);
        medicationType.setTextColor(greyColor);
        dosagesLabel.setTextColor(greyColor);
        dosagesText.setTextColor(greyColor);
        ImageViewCompat.setImageTintList(deleteButton, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.findair_grey_light)));
    }


    /**
     * Asks for confirmation before removing. isRescue chooses which async removal runs, and
     * ordinal identifies the regular item.
     */
    private void showRemoveDialog(boolean isRescue, int ordinal) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(requireContext())
                .setTitle(R.string.delete_drug_confirm_title)
                .setMessage(R.string.delete_drug_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false);

        // The buttons are fetched before the positive action is set, so the click lambda can
        // capture them and show progress on them.
        FindAirButton cancelButton = dialog.getNegativeButton();
        FindAirButton removeButton = dialog.getPositiveButton();

        removeButton.setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));

        // Clicking the button does not close the dialog directly. It stays open until the removal
        // callback calls dismiss, and setCancelable(false) keeps it from being closed in the
        // meantime.
        dialog.setPositiveButton(R.string.remove, d -> {
            removeMedication(removeButton, cancelButton, isRescue, ordinal, d);
        });

        dialog.show();
    }


    private void removeMedication(@NonNull FindAirButton button, @NonNull FindAirButton cancelButton,
                                  boolean isRescue, int ordinal, @NonNull AlertDialogBuilder d) {
        button.setText(R.string.removing);
        button.setButtonIcon(R.drawable.loading_animation);

        ((AnimationDrawable) button.getButtonIcon()).start();

        button.setEnabled(false);
        // Together with disabling the remove button, this keeps the dialog from being closed or
        // triggered again while the async removal runs.
        cancelButton.setClickable(false);

        // The selection is captured now, so the callback can compare the removed ordinal with what
        // was selected when removal started.
        int selectedIndex = viewModel.getSelectedIndex();

        Bundle bundle = new Bundle();
        if (isRescue) {
            bundle.putString("type_of_medication", "rescue");

            viewModel.resetAsync(() -> onRescueRemoved(ordinal, selectedIndex, d));
        } else {
            if (ordinal != -1) {
                bundle.putString("type_of_medication", "regular");

                // A regular removal starts only for a real ordinal. With -1, no async work runs
                // and no callback dismisses the dialog.
                viewModel.cancelRemindersAsync(ordinal, () -> onRegularRemoved(ordinal, selectedIndex, d));
            }
        }

        // The event is logged in every case. When no regular removal starts, the bundle is empty.
        viewModel.logEvent("remove_medication", bundle);
    }


    /**
     * Runs as the completion callback of resetAsync. Resetting the selection goes through
     * runOnUiThread because it changes views. A null activity means the fragment is detached, so
     * that step is skipped. The reload then redraws the screen through the observer.
     */
    private void onRescueRemoved(int ordinal, int selectedIndex, @NonNull AlertDialogBuilder d) {
        FragmentActivity activity = getActivity();
        if (ordinal == selectedIndex && activity != null) activity.runOnUiThread(this::resetSelection);

        viewModel.refreshProfileAsync();
        d.dismiss();
    }


    /**
     * Works like onRescueRemoved, but runs after cancelRemindersAsync for a regular item. The
     * selection is cleared only if the removed ordinal was the selected one.
     */
    private void onRegularRemoved(int ordinal, int selectedIndex, @NonNull AlertDialogBuilder d) {
        FragmentActivity activity = getActivity();
        if (ordinal == selectedIndex && activity != null) activity.runOnUiThread(this::resetSelection);

        viewModel.refreshProfileAsync();
        d.dismiss();
    }


    /**
     * Called from outside after a confirm has been handled. It unlocks selection, clears the
     * spinner with resource 0, and re-enables confirm so the same choice can be submitted again.
     */
    public void resetRemovalState() {
        selectionInProgress = false;
        confirmButton.setButtonIcon(0);
        confirmButton.setEnabled(true);
    }


    /**
     * id is the ordinal taken from the view model's selected index. importance is PRIMARY for the
     * rescue card and SECONDARY for a regular item.
     */
    public interface MedicationSelectListener {

        void onMedicationSelected(int id, @NonNull IntentFilters.UserRole importance);

    }

}
