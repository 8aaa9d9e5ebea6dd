/*
 * Shows medication usage statistics: a weekly bar chart for the rescue medication and a list of
 * charts for regular medications. Data comes from MedicationStatsViewModel. renderState observes
 * its result and switches among the loading text, the error layout and the content. onCreateView
 * binds every view and configures the chart first. Then onViewCreated creates the view model,
 * starts observing and registers a broadcast receiver. Loads are triggered by onResume, by the
 * retry button and by either broadcast, and each result comes back through the observer. Taps open
 * other activities, and some of them first log an analytics event through the view model.
 */
package app.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import eu.soltavia.R;
import eu.soltavia.activities.DeletedMedicationStatisticsListActivity;
import eu.soltavia.activities.MedicationsListActivity;
import eu.soltavia.activities.StatisticsActivity;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.utils.ChartDataSetState;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.MedicationStatsViewModel;
import eu.soltavia.utils.MedicationUsageAdapter;
import eu.soltavia.utils.ReminderState;
import eu.soltavia.utils.RoundedBarChartRenderer;
import eu.soltavia.utils.StatisticsData;
import eu.soltavia.utils.Resource;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StatisticsFragment extends Fragment {
    /**
     * Null until the first registerUsageReceivers call; onDestroy's null check relies on that.
     */
    private BroadcastReceiver usageReceiver;
    /**
     * Assigned in initViewModel; the receiver, retry, resume and click handlers all dereference
     * it, so they must only run after onViewCreated.
     */
    private MedicationStatsViewModel viewModel;

    private TextView loadingText;
    private LinearLayout statisticsContent;
    private LinearLayout errorLayout;
    private BarChart barChart;
    private TextView adherenceText;
    private LinearLayout noRescueInfo;
    private LinearLayout noRegularInfo;
    private LinearLayout rescueUsageLayout;
    private RecyclerView regularChartsRecycler;
    private FindAirButton deletedMedicationsButton;
    /**
     * Built in bindViews; openRegularStatistics maps a click position back to an item through it.
     */
    private MedicationUsageAdapter regularAdapter;

    /**
     * For each of the four statuses handled, exactly one of loadingText, errorLayout and
     * statisticsContent is left visible.
     */
    private void renderState(Resource state) {
        switch (state.getStatus()) {
            case LOADING:
                loadingText.setVisibility(View.VISIBLE);
                statisticsContent.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                break;
            case ERROR:
                errorLayout.setVisibility(View.VISIBLE);
                statisticsContent.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;

            // RELOADING shares the SUCCESS branch, so a reload that carries data keeps the content
            // on screen instead of flashing the loading text; a null payload is treated like an
            // error.
            case RELOADING:
            case SUCCESS:
                if (state.getData() == null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    statisticsContent.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                } else {
                    // The three sections are filled before statisticsContent becomes visible, so
                    // the content never appears with stale values.
                    showRescueUsage(((StatisticsData) state.getData()).getRescueUsage());
                    showRegularUsages(((StatisticsData) state.getData()).getRegularUsages());
                    setDeletedButtonVisibility(((StatisticsData) state.getData()).getShowDeletedMedications());

                    statisticsContent.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * The chart and the rescue card both lead to the same rescue statistics screen.
     */
    private void onBarChartClick(View v) {
        openRescueStatistics();
    }

    private void onRetryClick(View v) {
        // load only requests data; the outcome reaches the screen through the observer and
        // renderState.
        viewModel.load();
    }

    private void onRescueUsageClick(View v) {
        openRescueStatistics();
    }

    private void onAddRescueClick(View v) {
        Intent intent = new Intent(requireContext(), MedicationsListActivity.class);
        // Both extras are set to true for the rescue shortcut; the regular shortcut below opens
        // the same activity with no extras.
        intent.putExtra("rescue", true);
        intent.putExtra("combined", true);
        startActivity(intent);
    }

    private void onAddRegularClick(View v) {
        startActivity(new Intent(requireContext(), MedicationsListActivity.class));
    }

    private void onDeletedMedicationsClick(View v) {
        // Logged with null parameters, before the activity is started.
        viewModel.logEvent("show_removed_medications", null);
        openDeletedStatistics();
    }

    private void observeViewModel() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed and a new view
        // observes again through initViewModel.
        viewModel.getResult().observe(getViewLifecycleOwner(), this::renderState);
    }

    /**
     * The receiver is created only once and then reused. The same instance is registered for both
     * filters, and onDestroy unregisters that one instance.
     */
    private void registerUsageReceivers() {
        if (usageReceiver == null) {
            usageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    viewModel.load();
                }
            };
        }

        // Reload the statistics whenever one of these broadcasts arrives
        ContextCompat.registerReceiver(requireContext(), usageReceiver, IntentFilters.refreshJournalHistoryFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Same instance as above, registered for the second filter; either broadcast triggers one
        // load.
        ContextCompat.registerReceiver(requireContext(), usageReceiver, IntentFilters.databaseSavedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void setupBarChart(View v) {
        adherenceText = v.findViewById(R.id.adherence_text);
        barChart = v.findViewById(R.id.bar_chart);
        barChart.setOnClickListener(this::onBarChartClick);

        // Replaces the chart's default bar renderer with RoundedBarChartRenderer; it needs the
        // chart's own animator and viewport handler.
        barChart.setRenderer(new RoundedBarChartRenderer(
                barChart,
                barChart.getAnimator(),
                barChart.getViewPortHandler()
        ));

        barChart.setScaleEnabled(false);
        barChart.setFitBars(true);
        barChart.getDescription().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);

        barChart.getLegend().setEnabled(false);

        barChart.setExtraBottomOffset(10f);

        // Touch highlighting is off, so the only highlight is the one set in code by
        // showRescueUsage.
        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);

        // The info paint draws the no-data text, so this styles the loading message shown until
        // setData is called.
        Paint paint = barChart.getPaint(Chart.PAINT_INFO);
        paint.setTextSize(ViewUtils.dpToPx(requireContext(), 14));
        paint.setColor(getResources().getColor(R.color.findair_grey_light));
        paint.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.metropolis_regular));
        barChart.setNoDataText(getString(R.string.loading_usages_chart));

        YAxis yAxis = barChart.getAxisLeft();
        yAxis.setDrawGridLines(true);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(false);
        // Granularity 1 keeps y steps at whole counts, with the axis fixed to start at 0.
        yAxis.setGranularityEnabled(true);
        yAxis.setGranularity(1f);
        yAxis.setSpaceBottom(20f);
        yAxis.setAxisMinimum(0f);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(getResources().getColor(R.color.findair_grey_light));
        xAxis.setTextSize(9f);
        xAxis.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.metropolis_regular));

        // Labels each bar with a short weekday name counted forward from today
        xAxis.setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                Calendar calendar = Calendar.getInstance();
                // Index 0 maps to tomorrow: if today is Monday, index 0 reads Tuesday and index 6
                // reads the following Monday.
                calendar.add(Calendar.DAY_OF_WEEK, (int) value + 1);
                return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            }
        });
    }

    private void initViewModel() {
        // Calling the factory's create directly builds a new instance on each call instead of one
        // kept in a ViewModelStore, so every new view gets its own view model.
        viewModel = new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication()).create(MedicationStatsViewModel.class);
        observeViewModel();
    }

    private void bindViews(View v) {
        statisticsContent = v.findViewById(R.id.statistics_content_layout);
        errorLayout = v.findViewById(R.id.error_layout);
        loadingText = v.findViewById(R.id.loading_text);
        noRescueInfo = v.findViewById(R.id.no_rescue_usages_info);
        noRegularInfo = v.findViewById(R.id.no_regular_usages_info);
        rescueUsageLayout = v.findViewById(R.id.rescue_medication_usage_chart);
        regularChartsRecycler = v.findViewById(R.id.regular_medication_charts_recycler_view);

        FindAirButton tryAgainButton = v.findViewById(R.id.try_again_after_error_button);
        tryAgainButton.setOnClickListener(this::onRetryClick);

        rescueUsageLayout.setOnClickListener(this::onRescueUsageClick);
        v.findViewById(R.id.add_now_rescue).setOnClickListener(this::onAddRescueClick);
        v.findViewById(R.id.add_now_regular).setOnClickListener(this::onAddRegularClick);

        TextView type = v.findViewById(R.id.medication_type);
        // This card always shows the rescue label; regular medications are shown in the recycler
        // instead.
        type.setText(requireContext().getString(R.string.rescue));

        deletedMedicationsButton = v.findViewById(R.id.deleted_medications_button);
        deletedMedicationsButton.setOnClickListener(this::onDeletedMedicationsClick);

        // Same id as regularChartsRecycler, so both refer to one view; the layout manager must be
        // set before the adapter receives a list.
        RecyclerView regularRecyclerView = v.findViewById(R.id.regular_medication_charts_recycler_view);
        regularRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The adapter reports a click position, which openRegularStatistics resolves through
        // getItemPair.
        regularAdapter = new MedicationUsageAdapter(this::openRegularStatistics);
        regularRecyclerView.setAdapter(regularAdapter);

        setupBarChart(v);
    }

    private void setDeletedButtonVisibility(Boolean isVisible) {
        // A null flag leaves the button's current visibility unchanged.
        if (isVisible != null) {
            deletedMedicationsButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void showRegularUsages(List<Pair<ReminderState, ChartDataSetState>> values) {
        // values must be non-null. An empty list shows noRegularInfo and hides the recycler, but
        // it is still submitted so old rows are cleared.
        noRegularInfo.setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
        regularChartsRecycler.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        regularAdapter.submitList(values);
    }

    private void showRescueUsage(Pair<ReminderState, ChartDataSetState> rescueBottleUsage) {
        noRescueInfo.setVisibility(rescueBottleUsage == null ? View.VISIBLE : View.GONE);
        rescueUsageLayout.setVisibility(rescueBottleUsage == null ? View.GONE : View.VISIBLE);

        // Returns before touching the chart, so with no rescue data the chart keeps whatever it
        // last showed, hidden inside the gone card.
        if (rescueBottleUsage == null) {
            return;
        }

        TextView medicationName = rescueUsageLayout.findViewById(R.id.medication_name);
        medicationName.setText(rescueBottleUsage.first.name());

        ImageView medicationIcon = rescueUsageLayout.findViewById(R.id.medication_icon);
        // The drawable resource id comes from first.dosage(), and below first.visible() decides
        // whether first.count() is shown as the device image.
        medicationIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), rescueBottleUsage.first.dosage(), null));

        ImageView deviceImage = rescueUsageLayout.findViewById(R.id.device_image);
        if (rescueBottleUsage.first.visible()) {
            deviceImage.setVisibility(View.VISIBLE);
            deviceImage.setImageResource(rescueBottleUsage.first.count());
        } else {
            deviceImage.setVisibility(View.GONE);
        }

        TextView statisticsDescription = rescueUsageLayout.findViewById(R.id.statistics_description);
        statisticsDescription.setText(rescueBottleUsage.second.getLabel());

        BarDataSet dataSet = rescueBottleUsage.second.getDataSet();
        // Colours are set on the data set taken from the state object, changing that object in
        // place on each render.
        dataSet.setColor(getResources().getColor(R.color.findair_grey_dark));
        dataSet.setHighLightColor(getResources().getColor(R.color.findair_blue_light));
        dataSet.setHighLightAlpha(255);
        BarData barData = new BarData(dataSet);

        // The y axis always spans at least 0..6
        YAxis yAxis = barChart.getAxisLeft();
        // Example: YMax 4 gives 6 labels with maximum 6; YMax 9 gives 9 labels with maximum 9;
        // YMax 8.5 gives 8 labels with maximum 8.5.
        yAxis.setLabelCount(barData.getYMax() < 6 ? 6 : (int) barData.getYMax());
        yAxis.setAxisMaximum(barData.getYMax() < 6 ? 6f : barData.getYMax());

        // A nonzero index draws one dashed line at that y value; both branches clear old lines
        // first, so at most one line is ever on the axis.
        if (rescueBottleUsage.second.getIndex() != 0) {
            LimitLine limitLine = new LimitLine(rescueBottleUsage.second.getIndex());
            limitLine.setLineWidth(2f);
            limitLine.enableDashedLine(10f, 10f, 0f);
            limitLine.setLineColor(getResources().getColor(R.color.findair_blue_extra_light));

            yAxis.removeAllLimitLines();
            yAxis.addLimitLine(limitLine);
        } else {
            yAxis.removeAllLimitLines();
        }

        barData.setBarWidth(0.7f);
        barData.setValueTextSize(11f);
        barData.setValueTextColor(Color.BLACK);
        barData.setValueTypeface(ResourcesCompat.getFont(requireContext(), R.font.metropolis_regular));

        barData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Bar labels are truncated toward zero, so 2.9 prints as 2.
                return Integer.toString((int)value);
            }
        });

        barChart.setData(barData);

        if (rescueBottleUsage.second.getMinValue() != null) {
            // Runs after setData because the highlight refers to the current data: getMinValue's
            // int part is the x index of the bar highlighted in data set 0. With no value, any
            // highlight is cleared.
            barChart.highlightValue(rescueBottleUsage.second.getMinValue().intValue(), 0);
        } else {
            barChart.highlightValues(null);
        }

        if (rescueBottleUsage.second.getMaxValue() != null) {
            adherenceText.setVisibility(View.VISIBLE);
            // getMaxValue is passed as the format argument of weekly_adherence_percent; when it is
            // null the text is hidden.
            adherenceText.setText(getString(R.string.weekly_adherence_percent, rescueBottleUsage.second.getMaxValue()));
        } else {
            adherenceText.setVisibility(View.GONE);
        }

        // Forces a redraw so the new data, axis range and highlight appear together.
        barChart.invalidate();
    }

    private void openDeletedStatistics() {
        requireActivity().startActivity(new Intent(
                requireContext(),
                DeletedMedicationStatisticsListActivity.class
        ));
    }

    private void openRegularStatistics(int position) {
        // Resolves the clicked position to the ReminderState id through the adapter's current
        // list.
        int id = ((ReminderState) regularAdapter.getItemPair(position).first).id();

        Bundle bundle = new Bundle();
        bundle.putInt("medication_id", id);
        viewModel.logEvent("show_detailed_statistics", bundle);

        Intent intent = new Intent(requireContext(), StatisticsActivity.class);
        // The medication id travels under this extra key, with the rescue flag explicitly false.
        intent.putExtra("eu.soltavia.isIndexOfRegularBottle", id);
        intent.putExtra("eu.soltavia.isBottleRescue", false);
        requireActivity().startActivity(intent);
    }

    private void openRescueStatistics() {
        Bundle bundle = new Bundle();
        // getFirstDrugId is used only for the logged event; the intent carries only the rescue
        // flag.
        bundle.putInt("medication_id", viewModel.getFirstDrugId());
        viewModel.logEvent("show_detailed_statistics", bundle);

        Intent intent = new Intent(requireContext(), StatisticsActivity.class);
        intent.putExtra("eu.soltavia.isBottleRescue", true);
        requireActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Views are bound here, before onViewCreated starts observing, so renderState always finds
        // its views set.
        bindViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViewModel must run before registerUsageReceivers, because the receiver calls
        // viewModel.load.
        initViewModel();
        registerUsageReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so this is also where the initial load
        // starts.
        viewModel.load();
    }

    @Override
    public void onDestroy() {
        // Skips unregistering when onViewCreated never ran and no receiver was created.
        if (usageReceiver != null) {
            requireContext().unregisterReceiver(usageReceiver);
        }
        super.onDestroy();
    }
}
