/*
 * Shows a journal of day-by-day asthma data: a horizontal list of days with single selection, and
 * a panel for the chosen day. ControlViewModel drives it through two LiveData streams. The dates
 * stream fills the day list and selects its first entry, and each selection asks the view model to
 * show that day. The summaries stream then renders the day's header, a control-level bar chart,
 * the rescue and other medication usages, and extra recorded events. Broadcast receivers
 * registered in onViewCreated and unregistered in onDestroyView reload the selected day when
 * records change. setUpViews must run before observeViewModel, because the observers use the
 * selection tracker it builds.
 */
package app.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StableIdKeyProvider;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import app.form.AlertDialogBuilder;
import eu.soltavia.R;
import eu.soltavia.activities.Home;
import eu.soltavia.utils.CalendarDayState;
import eu.soltavia.utils.ControlViewModel;
import eu.soltavia.utils.EventListAdapter;
import eu.soltavia.utils.HorizontalRoundedBarChartRenderer;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.InhalerSummary;
import eu.soltavia.utils.JournalAdapter;
import eu.soltavia.utils.JournalDayAdapter;
import eu.soltavia.utils.MedicationAdapter2;
import eu.soltavia.utils.RecordChangeType;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.TimedEntry;
import eu.soltavia.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class JournalFragment extends Fragment {

    private HorizontalBarChart barChart;
    private ImageView USAsthma;
    private ImageView asthmaControlExpandArrow;
    private TextView USAsthmaText;
    private TextView currentDayText;
    private TextView dayRescueUsagesCount;
    private TextView nightRescueUsagesCount;
    private TextView allUsagesCount;
    private TextView medicationName;
    private TextView medicationType;
    private TextView loadingText;
    private TextView noUsagesRecordedText;
    private TextView noAdditionalParametersText;
    private ImageView medicationIcon;
    private ImageView deviceIcon;
    private LinearLayout errorLayout;
    private LinearLayout dayDataLayout;
    private LinearLayout allMedicationUsagesLayout;
    private LinearLayout USAsthmaExpandableLayout;
    private LinearLayout noMedicationsInfo;
    private LinearLayout rescueMedicationUsagesLayout;
    private RecyclerView medicationUsagesRecycler;
    private RecyclerView regularMedicationsRecycler;
    private RecyclerView journalDaysRecycler;
    private RecyclerView additionalParametersRecycler;

    private JournalAdapter medicationUsagesAdapter;
    private MedicationAdapter2 regularMedicationsAdapter;
    private JournalDayAdapter journalDaysAdapter;
    private EventListAdapter additionalParametersAdapter;
    /**
     * Holds at most one key, the stable id of the selected day; the code passes it to the view
     * model as a day time in milliseconds.
     */
    private SelectionTracker<Long> selectionTracker;
    private DayItemDetailsLookup itemDetailsLookup;
    private ControlViewModel viewModel;
    /**
     * Kept in a field so that onPause can close an open editor.
     */
    private MedicationUsageDialog reminderDialog;
    private RetryListener retryListener;

    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver usageReceiver;
    private BroadcastReceiver noteReceiver;

    /**
     * Only inflates and wires views here; the view model and receivers are attached in
     * onViewCreated, once getViewLifecycleOwner is available.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journal, container, false);

        setUpViews(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        observeViewModel();
        registerReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the selected day on every resume, so changes made while the fragment was paused
        // show up. On the first resume nothing may be selected yet, and refreshData then does
        // nothing.
        refreshData();
    }

    @Override
    public void onPause() {
        if(reminderDialog != null)
            reminderDialog.dismiss();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Each null check skips a receiver that was never created; the fields stay set, so the
        // next onViewCreated registers the same instances again.
        if (refreshReceiver != null)
            requireContext().unregisterReceiver(refreshReceiver);

        if (updateReceiver != null)
            requireContext().unregisterReceiver(updateReceiver);

        if (usageReceiver != null)
            requireContext().unregisterReceiver(usageReceiver);

        if (noteReceiver != null)
            requireContext().unregisterReceiver(noteReceiver);

        super.onDestroyView();
    }

    /**
     * The listener is called only by the add-medication button; while it is unset, that button
     * does nothing.
     */
    public void setRetryListener(RetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * Asks the view model to reload the selected day. It does nothing before setUpViews and
     * observeViewModel have run (a null tracker or view model) or while no day is selected.
     */
    public void refreshData() {
        if(selectionTracker != null && viewModel != null) {
            Long date = null;

            // Selection is single, so the first key is the only key; the loop just reads it from
            // the Iterable.
            for (Long item : selectionTracker.getSelection()) {
                date = item;
                break;
            }

            if(date != null)
                viewModel.onDateChanged(date);
        }
    }

    /**
     * Shows the new day list and selects its first day, which fires the selection observer and
     * loads that day. A non-null list must have at least one element, or get(0) throws.
     */
    private void onJournalDaysChanged(List<Long> journalDays) {
        if(journalDays != null) {
            journalDaysAdapter.submitList(journalDays);

            selectionTracker.select(journalDays.get(0));
        }
    }

    private void renderDayState(Resource<CalendarDayState> state) {
        // Only ERROR and SUCCESS change the layout; any other status leaves the current visibility
        // as it is.
        switch (state.getStatus()) {
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                dayDataLayout.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);

                break;
            case SUCCESS:
                // A success without data is shown like an error, so the panel never tries to
                // render a null day.
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    dayDataLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);

                } else {
                    // Fills the panel before it is made visible, so the previous day's content is
                    // not shown in the meantime.
                    showJournalDay(state.getData());

                    dayDataLayout.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }

                break;
        }
    }

    private void observeViewModel() {
        // The provider reuses the instance held in this fragment's ViewModelStore.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())).get(ControlViewModel.class);
        viewModel.getDates().observe(getViewLifecycleOwner(), this::onJournalDaysChanged);
        viewModel.getSummaries().observe(getViewLifecycleOwner(), this::renderDayState);
    }

    private void setUpViews(View view) {
        // Sets the scroll view's top padding to the status-bar height plus 48dp, and passes the
        // insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view.findViewById(R.id.scroll), new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                view.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top + ViewUtils.dpToPx(requireContext(), 48), 0, 0);
                // return CONSUMED if you don't want want the window insets to keep being
                // passed down to descendant views.
                return windowInsets;
            }
        });

        journalDaysRecycler = view.findViewById(R.id.journal_days_recycler_view);
        journalDaysAdapter = new JournalDayAdapter();
        // StableIdKeyProvider builds selection keys from item ids, so stable ids must be turned on
        // before the adapter is used with the tracker.
        journalDaysAdapter.setHasStableIds(true);

        journalDaysRecycler.setAdapter(journalDaysAdapter);

        itemDetailsLookup = new DayItemDetailsLookup();
        // The first argument is the tracker's selection id. Keys are Long values kept with long
        // storage, taken from the adapter's stable ids and from DayItemDetailsLookup for touches.
        selectionTracker = new SelectionTracker.Builder<>(
        "none",
                journalDaysRecycler,
        new StableIdKeyProvider(journalDaysRecycler), itemDetailsLookup, StorageStrategy.createLongStorage())
                .withSelectionPredicate(new SelectionTracker.SelectionPredicate<Long>() {
                    @Override
                    public boolean canSetStateForKey(@NonNull Long key, boolean nextState) {
                        // Both comparisons unbox the Long, so they compare values. The placeholder
                        // key from touches between items and -1 can never be selected or
                        // deselected.
                        if(key == itemDetailsLookup.noneKey || key == -1) {
                            return false;
                        }

                        // Returning nextState allows selecting but refuses deselecting, so tapping
                        // the selected day again does not clear the selection.
                        return nextState;
                    }

                    @Override
                    public boolean canSetStateAtPosition(int position, boolean nextState) {
                        // Asks the view holder laid out at that position for its key. A position
                        // with no laid-out holder is refused.
                        JournalDayAdapter.JournalDayViewHolder entry = (JournalDayAdapter.JournalDayViewHolder) journalDaysRecycler.findViewHolderForAdapterPosition(position);
                        if (entry != null) {
                            long key = itemDetailsLookup.noneKey;

                            if(entry.getItemDetails().getSelectionKey() != null) {
                                key = entry.getItemDetails().getSelectionKey();
                            }

                            if(key != itemDetailsLookup.noneKey) {
                                return nextState;
                            }
                        }

                        return false;
                    }

                    @Override
                    public boolean canSelectMultiple() {
                        // Single selection guarantees that iterator().next() elsewhere reads the
                        // one selected day.
                        return false;
                    }
                }).build();

        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<Long>() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                // Expects a key to be selected when this fires; with an empty selection next()
                // throws NoSuchElementException.
                Long date = selectionTracker.getSelection().iterator().next();

                Bundle params = new Bundle();
                params.putLong("day_time_in_millis", date);

                viewModel.logEvent("select_journal_day", params);
                // Logs the choice, then has the view model load that day; the result comes back
                // through the summaries observer to renderDayState.
                viewModel.showDate(date);
            }
        });

        journalDaysAdapter.setSelectionTracker(selectionTracker);

        loadingText = view.findViewById(R.id.loading_text);
        errorLayout = view.findViewById(R.id.error_layout);
        dayDataLayout = view.findViewById(R.id.journal_day_data_layout);
        currentDayText = view.findViewById(R.id.current_journal_day_text);

        view.findViewById(R.id.try_again_after_error_button)
            .setOnClickListener(this::onTryAgainClick);

        LinearLayout USAsthmaLayout = view.findViewById(R.id.asthma_control_chart_layout);
        USAsthma = view.findViewById(R.id.asthma_control_icon_indicator);
        USAsthmaText = view.findViewById(R.id.asthma_control_text_indicator);
        USAsthmaExpandableLayout = view.findViewById(R.id.asthma_control_details_layout);
        asthmaControlExpandArrow = view.findViewById(R.id.asthma_control_expand_arrow);

        USAsthmaLayout.setOnClickListener(this::onAsthmaControlClick);

        dayRescueUsagesCount = view.findViewById(R.id.day_rescue_usages_count);
        nightRescueUsagesCount = view.findViewById(R.id.night_rescue_usages_count);
        allMedicationUsagesLayout = view.findViewById(R.id.all_medication_usages_layout);
        noMedicationsInfo = view.findViewById(R.id.no_medications_info);
        view.findViewById(R.id.add_medication_now)
           .setOnClickListener(this::onAddMedicationClick);

        noUsagesRecordedText = view.findViewById(R.id.no_usages_recorded_text);
        noAdditionalParametersText = view.findViewById(R.id.no_additional_parameters_text);

        rescueMedicationUsagesLayout = view.findViewById(R.id.rescue_medication_usages_layout);

        // These views are looked up inside the rescue-medication block, so the ids resolve to that
        // block's copies.
        medicationName = rescueMedicationUsagesLayout.findViewById(R.id.medication_name);
        medicationType = rescueMedicationUsagesLayout.findViewById(R.id.medication_type);
        allUsagesCount = rescueMedicationUsagesLayout.findViewById(R.id.all_usages_count);
        medicationIcon = rescueMedicationUsagesLayout.findViewById(R.id.medication_icon);
        deviceIcon = rescueMedicationUsagesLayout.findViewById(R.id.device_icon);

        medicationUsagesRecycler = rescueMedicationUsagesLayout.findViewById(R.id.medication_usages_recycler_view);

        medicationUsagesRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Both adapters get the same pair of callbacks: one opens the delete-usage dialog, the
        // other opens the reminder editor.
        medicationUsagesAdapter = new JournalAdapter(
            this::showDeleteUsageDialog,
            this::showReminderEditor);
        medicationUsagesRecycler.setAdapter(medicationUsagesAdapter);

        regularMedicationsRecycler = view.findViewById(R.id.regular_medications_recycler_view);
        regularMedicationsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        regularMedicationsAdapter = new MedicationAdapter2(
            this::showDeleteUsageDialog,
            this::showReminderEditor);

        regularMedicationsRecycler.setAdapter(regularMedicationsAdapter);

        additionalParametersRecycler = view.findViewById(R.id.additional_parameters_recycler_view);
        additionalParametersRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        additionalParametersAdapter = new EventListAdapter();

        additionalParametersRecycler.setAdapter(additionalParametersAdapter);

        barChart = view.findViewById(R.id.asthma_control_horizontal_bar_chart);
        barChart.setOnClickListener(this::onBarChartClick);
        barChart.setScaleEnabled(false);
        barChart.setFitBars(false);
        barChart.getDescription().setEnabled(false);
        barChart.getAxisLeft().setEnabled(false);
        barChart.getLegend().setEnabled(false);
        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);

        // The custom renderer draws the bars; the chart's own settings above turn off zoom, tap
        // and drag highlights, legend and description.
        barChart.setRenderer(new HorizontalRoundedBarChartRenderer(barChart,
                barChart.getAnimator(), barChart.getViewPortHandler()));

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setDrawLabels(true);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        // The right axis holds the day offsets that the stacked bars span, 0 to 6. The -0.9 and
        // 6.9 limits leave a margin on both ends.
        rightAxis.setLabelCount(6);
        rightAxis.setAxisMaximum(6.9f);
        rightAxis.setAxisMinimum(-0.9f);
        rightAxis.setTextColor(ResourcesCompat.getColor(getResources(), R.color.findair_grey_light, null));
        rightAxis.setTextSize(9f);
        rightAxis.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.metropolis_regular));

        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);
        xAxis.setGranularityEnabled(true);
        // The x axis holds the control-level rows. Bars sit at positions 1, 3 and 5 with width 1.5
        // (set in createBarData), so with granularity 2 the grid lines fall between rows, and -0.5
        // to 6.5 frames all three.
        xAxis.setGranularity(2f);
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(6.5f);
    }

    private void registerReceivers() {
        // Each receiver is created once and kept in a field. Later registrations therefore reuse
        // the same instances that onDestroyView unregisters.
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reloads the range of journal days first, so a changed day list is published
                    // through getDates before the selected day is refreshed.
                    viewModel.loadDateRange();
                    refreshData();
                }
            };
        }

        if (updateReceiver == null) {
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshData();
                }
            };
        }

        if (usageReceiver == null) {
            usageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshData();
                }
            };
        }

        if (noteReceiver == null) {
            noteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Refreshes for any broadcast this receiver gets; the message and notification
                    // follow only for the "noteReceiver" action.
                    refreshData();

                    if (intent.getAction() != null && intent.getAction().equals("noteReceiver")) {
                        String message = "";
                        RecordChangeType changeType = (RecordChangeType) intent.getSerializableExtra("noteExtra");

                        // Without a change type there is no message to show, so the receiver stops
                        // after the refresh.
                        if (changeType == null)
                            return;

                        // A change type that matches no case leaves the message empty, and an
                        // empty message is still passed to the notification.
                        switch (changeType){
                            case NOTE_ADDED:
                                message = getResources().getString(R.string.note_added);
                                break;
                            case NOTE_UPDATED:
                                message = getResources().getString(R.string.note_updated);
                                break;
                            case SYMPTOMS_ADDED:
                                message = getResources().getString(R.string.symptoms_added);
                                break;
                            case SYMPTOMS_UPDATED:
                                message = getResources().getString(R.string.symptoms_upadated);
                                break;
                            case PEF_ADDED:
                                message = getResources().getString(R.string.pef_added);
                                break;
                            case PEF_UPDATED:
                                message = getResources().getString(R.string.pef_updated);
                                break;
                        }

                        // requireActivity() must return a Home, or this cast throws ClassCastException.
                        Home activity = (Home) requireActivity();
                        activity.showParameterAddedNotification(message);
                    }
                }
            };
        }

        // Registered as not exported, so broadcasts sent by other apps do not reach these
        // receivers. Each one calls refreshData, so any of these record-change broadcasts reloads
        // the selected day.
        ContextCompat.registerReceiver(requireContext(),
            refreshReceiver, IntentFilters.refreshJournalHistoryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(requireContext(),
            updateReceiver, IntentFilters.newControlViewFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(requireContext(),
            usageReceiver, IntentFilters.databaseSavedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(requireContext(),
            noteReceiver, IntentFilters.noteReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void updateAsthmaControlIndicator(ControlViewModel.ControlLevel controlLevel) {
        // Sets the colour swatch and label for one control level. It has no default branch: for
        // any other value the previous icon and text stay.
        switch (controlLevel) {
            case WELL_CONTROLLED:
                USAsthma.setImageResource(R.drawable.rect_findair_green_8dp);
                USAsthmaText.setText(R.string.well_controlled);

                break;
            case PARTLY_CONTROLLED:
                USAsthma.setImageResource(R.drawable.rect_findair_orange_8dp);
                USAsthmaText.setText(R.string.partly_controlled);

                break;
            case UNCONTROLLED:
                USAsthma.setImageResource(R.drawable.rect_findair_red_8dp);
                USAsthmaText.setText(R.string.uncontrolled);

                break;
        }
    }

    private void showJournalDay(CalendarDayState dayState) {
        Calendar date = dayState.getDate();
        // Fills the header with the day of the month, the full month name and the full weekday
        // name, in the device locale.
        currentDayText.setText(getString(R.string.statistics_or_journal_day,
            date.get(Calendar.DAY_OF_MONTH),
            date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
            date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())));

        List<ControlViewModel.ControlLevel> controlLevels = dayState.getEntries();
        // Labels the value axis with weekdays counted from the shown day. Axis value v is
        // truncated to an int, and v + 1 days are added, so value 2 shows the short weekday three
        // days after the shown date.
        barChart.getAxisRight().setValueFormatter(new IndexAxisValueFormatter()
        {
            @Override public String getAxisLabel(float value, AxisBase axis) {
                Calendar lastDayToShow = Calendar.getInstance();
                lastDayToShow.setTimeInMillis(date.getTimeInMillis());
                lastDayToShow.add(Calendar.DAY_OF_WEEK, ((int) value) + 1);

                return lastDayToShow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            }
        });

        // The chart uses entries 1 to 6 of the list, while the indicator shows the last entry.
        barChart.setData(createBarData(controlLevels));
        // The list must not be empty here; an empty list makes get(size - 1) throw.
        updateAsthmaControlIndicator(controlLevels.get(controlLevels.size() - 1));
        barChart.invalidate();

        nightRescueUsagesCount.setText(String.valueOf(dayState.getStartIndex()));
        dayRescueUsagesCount.setText(String.valueOf(dayState.getEndIndex()));

        InhalerSummary selectedRescueMedication = dayState.getSelected();
        List<InhalerSummary> rescueMedications = dayState.getCandidates();

        // The medication area is shown if there is either a selected rescue medication or any
        // other medication. Each of its two sub-blocks is then shown or hidden on its own.
        if(selectedRescueMedication != null || !rescueMedications.isEmpty()) {
            allMedicationUsagesLayout.setVisibility(View.VISIBLE);
            noMedicationsInfo.setVisibility(View.GONE);
            noUsagesRecordedText.setVisibility(View.GONE);
            if(selectedRescueMedication != null) {
                rescueMedicationUsagesLayout.setVisibility(View.VISIBLE);

                medicationIcon.setImageResource(selectedRescueMedication.getDrugIcon());

                String usagesCount;

                // With a planned count, the text uses the taken-out-of-planned string format with,
                // for example, 2 taken and 4 planned; with no plan it shows only the taken count,
                // such as "2".
                if(selectedRescueMedication.getPlanned() > 0)
                     usagesCount = getString(R.string.number_out_of_number,
                        selectedRescueMedication.getTaken(),
                        selectedRescueMedication.getPlanned());
                else
                    usagesCount = String.valueOf(selectedRescueMedication.getTaken());

                allUsagesCount.setText(usagesCount);
                medicationName.setText(selectedRescueMedication.getDrugName());
                medicationType.setText(R.string.rescue);

                if(selectedRescueMedication.isPaired()) {
                    deviceIcon.setVisibility(View.VISIBLE);
                    deviceIcon.setImageResource(selectedRescueMedication.getDeviceIcon());
                }
                else {
                    deviceIcon.setVisibility(View.GONE);
                }

                // With no doses the list is hidden without a new submit, so the adapter keeps its
                // earlier items out of sight.
                if(selectedRescueMedication.getDoses().isEmpty()) {
                    medicationUsagesRecycler.setVisibility(View.GONE);
                }
                else {
                    medicationUsagesRecycler.setVisibility(View.VISIBLE);
                    medicationUsagesAdapter.submitList(selectedRescueMedication.getDoses());
                }
            }
            else {
                rescueMedicationUsagesLayout.setVisibility(View.GONE);
            }

            if(!rescueMedications.isEmpty()) {
                regularMedicationsRecycler.setVisibility(View.VISIBLE);
                regularMedicationsAdapter.submitList(rescueMedications);
            }
            else {
                regularMedicationsRecycler.setVisibility(View.GONE);
            }
        }
        else {
            allMedicationUsagesLayout.setVisibility(View.GONE);

            // When nothing is listed, today or later days show the prompt to add a medication, and
            // earlier days show that no usages were recorded. For example, if getCurrentDate
            // returns today's midnight, yesterday's page gets the no-usages text.
            if (dayState.getDate().getTimeInMillis() >= viewModel.getCurrentDate()) {
                noMedicationsInfo.setVisibility(View.VISIBLE);
                noUsagesRecordedText.setVisibility(View.GONE);
            }
            else {
                noUsagesRecordedText.setVisibility(View.VISIBLE);
                noMedicationsInfo.setVisibility(View.GONE);
            }
        }

        if (!dayState.getEvents().isEmpty()) {
            additionalParametersRecycler.setVisibility(View.VISIBLE);
            noAdditionalParametersText.setVisibility(View.GONE);

            additionalParametersAdapter.setEvents(dayState.getEvents());
        }
        else {
            noAdditionalParametersText.setVisibility(View.VISIBLE);
            additionalParametersRecycler.setVisibility(View.GONE);
        }
    }

    private void toggleAsthmaControlDetails() {
        // The rotation is set from the state before the toggle: a hidden panel is about to open
        // and gets 90, an open one gets -90.
        asthmaControlExpandArrow.setRotation(USAsthmaExpandableLayout.getVisibility() == View.GONE
            ? 90 : -90);
        ViewUtils.toggleVisibility(USAsthmaExpandableLayout);
    }

    private void showDeleteUsageDialog(TimedEntry.ReminderEntry medicationEntry) {
        AlertDialogBuilder dialog = new AlertDialogBuilder(requireContext())
            .setTitle(R.string.delete_usage)
            .setMessage(R.string.delete_usage_description)
            .setPositiveButton(R.string.delete, builder -> onDeleteUsageConfirmed(medicationEntry, builder))
            .setNegativeButton(R.string.cancel, null);
        // Colours the confirm button red; confirming logs the removal, deletes the usage through
        // the view model and closes the dialog.
        dialog.getPositiveButton().setBackgroundDrawableColor(getResources().getColor(R.color.findair_red));
        dialog.show();
    }

    private void showReminderEditor(TimedEntry.MedicationEntry medicationEntry) {
        // Opens the editor for one reminder entry. The chosen status comes back through
        // onReminderStateChanged.
        reminderDialog = MedicationUsageDialog.newInstance(
            medicationEntry.getReminderId(),
            medicationEntry.getDrugName(),
            medicationEntry.getDrugIconResId(),
            medicationEntry.getTimestamp(),
            medicationEntry.getStatus(),
            this::onReminderStateChanged);

        // Kept in a field so that onPause can call dismiss on it later.
        reminderDialog.show(getParentFragmentManager(), null);
    }

    private void onReminderStateChanged(String reminderId,
                                  TimedEntry.MedicationEntry.EntryStatus newStatus) {

        Bundle params = new Bundle();
        params.putString("reminder_id", reminderId);
        // The status is logged as its enum name in lower case, for example an enum TAKEN would be
        // sent as "taken".
        params.putString("new_reminder_state", newStatus.name().toLowerCase());

        viewModel.logEvent("edit_reminder_state", params);

        // The new status is recorded against the day that is selected now. This relies on a day
        // still being selected when the editor returns.
        viewModel.recordStatus(reminderId, selectionTracker.getSelection().iterator().next(), newStatus);
    }

    /**
     * The dialog is passed in so it can be closed after the delete request is sent.
     */
    private void onDeleteUsageConfirmed(TimedEntry.ReminderEntry medicationEntry, AlertDialogBuilder dialog) {

        Bundle params = new Bundle();
        params.putString("medication_id", medicationEntry.getPuffId());

        viewModel.logEvent("remove_usage", params);
        viewModel.deletePuff(medicationEntry);

        dialog.dismiss();
    }

    private void onBarChartClick(View view) {

        this.toggleAsthmaControlDetails();
    }

    private void onAddMedicationClick(View view) {
        if(retryListener != null)
            retryListener.onRetry();
    }

    private void onTryAgainClick(View view) {

        // Retries loading the selected day after an error; like the other readers of the
        // selection, it needs a selected day.
        viewModel.onDateChanged((Long) selectionTracker.getSelection().iterator().next());
    }

    private void onAsthmaControlClick(View view) {

        this.toggleAsthmaControlDetails();
    }

    /**
     * Builds one chart row segment as a two-part stacked bar. The transparent first part of length
     * x moves the visible coloured part, of length y, to start at day offset x.
     */
    private BarDataSet createBarDataSet(float x, float y, ControlViewModel.ControlLevel controlLevel,
                                        boolean todayDataSet) {

        float range[] = {x, y};
        List<BarEntry> entries = new ArrayList<>();
        int position = 1;
        int color = ResourcesCompat.getColor(getResources(), R.color.findair_red, null);

        // The row is chosen by control level: partly controlled goes to row 3 in orange, well
        // controlled to row 5 in green, and any other level keeps row 1 in red.
        switch (controlLevel) {
            case PARTLY_CONTROLLED:
                position = 3;
                color = ResourcesCompat.getColor(getResources(), R.color.findair_orange, null);
                break;
            case WELL_CONTROLLED:
                position = 5;
                color = ResourcesCompat.getColor(getResources(), R.color.findair_green, null);
                break;
        }

        entries.add(new BarEntry(position, range));

        // The segment that ends the chart also gets an extra entry at value 6 in the same row,
        // carrying the current-day icon; setIconsOffset later moves that icon.
        if (todayDataSet) {
            Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_control_chart_current_day_indicator);
            entries.add(new BarEntry(position, 6f, icon));
        }

        BarDataSet barDataSet = new BarDataSet(entries, null);
        barDataSet.setColors(new int[] {Color.TRANSPARENT, color});
        barDataSet.setDrawValues(false);

        if (todayDataSet) {
            barDataSet.setIconsOffset(MPPointF.getInstance(-10f, 5.5f));
        }

        return barDataSet;
    }

    // Groups consecutive days with the same control level into a single bar segment
    private BarData createBarData(List<ControlViewModel.ControlLevel> controlLevels) {
        // Starts the run from entry 1, so the first loop pass matches it and counts that day.
        // Fewer than seven entries make subList(1, 7) throw IndexOutOfBoundsException.
        ControlViewModel.ControlLevel previousDayControlLevel = controlLevels.get(1);
        List<BarDataSet> barDataSets = new ArrayList<>();

        float x = 0f, y = 0f;
        // Each change of level closes the current run as a segment from x with length y, then
        // starts a new run. For example [W, W, P, P, P, U] gives segments (0,2,W), (2,3,P) and
        // (5,1,U), and only the last one is marked as today.
        for (ControlViewModel.ControlLevel controlLevel : controlLevels.subList(1, 7)) {
            if (controlLevel == previousDayControlLevel) {
                y += 1;
            }
            else {
                barDataSets.add(createBarDataSet(x, y, previousDayControlLevel, false));

                x += y;
                y = 1;

                previousDayControlLevel = controlLevel;
            }
        }

        // The last open run is always added after the loop, so the chart has at least one segment
        // and the final one carries the current-day marker.
        barDataSets.add(createBarDataSet(x, y, previousDayControlLevel, true));

        BarData barData = new BarData(barDataSets.toArray(new BarDataSet[0]));
        barData.setBarWidth(1.5f);

        return barData;
    }

    /**
     * Tells the selection tracker which day item is under a touch. Touches on empty space get a
     * placeholder whose key the selection predicate refuses.
     */
    private class DayItemDetailsLookup extends ItemDetailsLookup<Long> {
        // Key reported when the touch is not over any day item
        private final long noneKey = 10000;

        @Override
        public ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
            // Looks up the child view under the touch point, then hands back that view holder's
            // own item details.
            View view = journalDaysRecycler.findChildViewUnder(e.getX(), e.getY());

            if (view != null) {
                JournalDayAdapter.JournalDayViewHolder vh =
                    (JournalDayAdapter.JournalDayViewHolder) journalDaysRecycler.getChildViewHolder(view);

                return vh.getItemDetails();
            }

            // Touches between items report position 10000 and noneKey, so they cannot change the
            // selection.
            return new ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    return 10000;
                }

                @Nullable
                @Override
                public Long getSelectionKey() {
                    return noneKey;
                }
            };
        }
    }

    /**
     * Implemented by the host and registered with setRetryListener; the add-medication button
     * calls onRetry.
     */
    public interface RetryListener {
        void onRetry();
    }
}
