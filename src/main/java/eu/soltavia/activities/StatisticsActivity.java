/*
 * Shows a medication's usage as a scrollable bar chart in day, week or month view, with counters,
 * a planned-usage list and drug details. onCreate binds views and sets up the chart, then builds
 * MedicationUsageViewModel from intent extras and observes its LiveData: chart data goes to
 * applyBarDataSet, total dosage to updateLimitLine, summaries to bindUsageSummary and drug state
 * to bindMedication. applyBarDataSet scales the Y axis, scrolls to a bar and highlights it. That
 * highlight runs the selection listener, which writes the date and count and asks the view model
 * for statistics on that bar. The axis formatter and the listener share xMax, highlightedIndex and
 * chartViewMode.
 */
package eu.soltavia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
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

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import eu.soltavia.R;
import eu.soltavia.designlibrary.FindAirButton;
import eu.soltavia.designlibrary.FindAirNavigationBar;
import eu.soltavia.utils.ChartMarkerView;
import eu.soltavia.utils.CustomXAxisRenderer;
import eu.soltavia.utils.ChartSummary;
import eu.soltavia.utils.IntentFilters;
import eu.soltavia.utils.MedicationUsageViewModel;
import eu.soltavia.utils.PlannedUsageAdapter2;
import eu.soltavia.utils.ReminderState;
import eu.soltavia.utils.RoundedBarChartRenderer;
import eu.soltavia.utils.ViewUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StatisticsActivity extends AppCompatActivity {
    /**
     * X of the last bar in the current data set, set by applyBarDataSet; the axis formatter and
     * the selection listener count periods backwards from it, so bar xMax is labelled as the
     * current day, week or month.
     */
    private float xMax = 0;
    private MedicationUsageViewModel viewModel;
    /**
     * Index of the bar whose selection was last handled; set to -1 when new data arrives and
     * re-highlighted by onNothingSelected.
     */
    private int highlightedIndex;

    private TextView dateText;
    private TextView allUsagesCountText;
    private TextView rescueUsagesCountText;
    private TextView adherenceText;
    private TextView dayRescueUsagesCountText;
    private TextView nightRescueUsagesCountText;
    private TextView allPlannedUsagesText;
    private FindAirButton dayButton;
    private FindAirButton weekButton;
    private FindAirButton monthButton;
    private LinearLayout plannedUsagesLayout;
    private LinearLayout emptyPlannedUsagesLayout;

    /**
     * Package-private so YMaxGestureListener can change its left axis.
     */
    BarChart barChart;
    private BroadcastReceiver usageReceiver;
    private PlannedUsageAdapter2 plannedUsagesAdapter;
    /**
     * Mode at the last handled selection, kept apart from the view model's mode so that selecting
     * the same index after a mode switch still reloads.
     */
    private MedicationUsageViewModel.ChartViewMode chartViewMode = MedicationUsageViewModel.ChartViewMode.CHART_VIEW_DAYS;

    /**
     * Puts all three range buttons in the outlined, unselected style; highlightChartButton calls
     * it before filling the chosen one.
     */
    private void resetButtonStyles() {
        Resources resources = getResources();
        var findairBlue = resources.getColor(R.color.findair_blue_light);
        var findairWhite = resources.getColor(R.color.findair_white);
        dayButton.setBackgroundDrawableColor(findairWhite);
        dayButton.setBorder(1, findairBlue);
        dayButton.setTextColor(findairBlue);

        weekButton.setBackgroundDrawableColor(findairWhite);
        weekButton.setBorder(1, findairBlue);
        weekButton.setTextColor(findairBlue);

        monthButton.setBackgroundDrawableColor(findairWhite);
        monthButton.setBorder(1, findairBlue);
        monthButton.setTextColor(findairBlue);
    }

    /**
     * Returns the index of the last entry with a positive Y, or 0 when none is found; an empty
     * list also gives 0 because the loop never runs. Example: Y values 0, 3, 0, 2, 0 give 3.
     */
    private int findLastPositiveIndex(List<BarEntry> entries) {
        // Find the last positive value in the entries
        for (int i = entries.size() - 1; i > 0; i--) {
            if (entries.get(i).getY() > 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Draws the target dosage as a dashed horizontal line on the left axis. Day view uses the
     * value as is, and week view multiplies it by seven, so 2 becomes 14. Month view, null and
     * zero all clear the line.
     */
    private void updateLimitLine(Integer totalDosage) {
        YAxis axis = barChart.getAxisLeft();
        if (totalDosage == null || totalDosage == 0 || viewModel.getChartViewMode() == MedicationUsageViewModel.ChartViewMode.CHART_VIEW_MONTHS) {
            axis.removeAllLimitLines();
        } else {
            if (viewModel.getChartViewMode() == MedicationUsageViewModel.ChartViewMode.CHART_VIEW_WEEKS) {
                totalDosage *= 7; // 7 days in a week
            }
            LimitLine limitLine = new LimitLine(totalDosage);
            limitLine.setLineWidth(2f);
            limitLine.enableDashedLine(10f, 10f, 0f); // Set the line as dashed
            limitLine.setLineColor(getResources().getColor(R.color.findair_blue_extra_light));
            // Clearing before adding keeps at most one limit line on the axis.
            axis.removeAllLimitLines();
            axis.addLimitLine(limitLine);
        }
    }

    /**
     * Installs a new data set and sizes the axis to it; null is ignored, which leaves the previous
     * chart in place.
     */
    private void applyBarDataSet(BarDataSet barDataSet) {
        if (barDataSet == null) {
            return;
        }

        barDataSet.setColor(getResources().getColor(R.color.findair_grey_dark));
        // Alpha 0 hides the highlight tint on the bar; the selected bar is shown by the marker
        // view set up in setupChart.
        barDataSet.setHighLightAlpha(0);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.7f);
        barData.setValueTextSize(11f);
        barData.setValueTextColor(Color.BLACK);
        barData.setValueTypeface(ResourcesCompat.getFont(this, R.font.metropolis_regular));
        barData.setValueFormatter(new IntValueFormatter(this));
        // One x unit per bar, so axis labels fall only on whole bar indexes.
        barChart.getXAxis().setGranularity(1f);

        YAxis axis = barChart.getAxisLeft();
        // labelCount is the starting label count, the smallest axis top used below and the floor
        // handed to YMaxGestureListener.
        int labelCount = 8;

        if (viewModel.getChartViewMode() == MedicationUsageViewModel.ChartViewMode.CHART_VIEW_DAYS) {
            axis.setGranularity(1f);
        } else if (viewModel.getChartViewMode() == MedicationUsageViewModel.ChartViewMode.CHART_VIEW_WEEKS) {
            labelCount = 40;
            axis.setGranularity(5f);
        } else if (viewModel.getChartViewMode() == MedicationUsageViewModel.ChartViewMode.CHART_VIEW_MONTHS) {
            labelCount = 80;
            axis.setGranularity(10f);
        }

        // xMax has to be set before the windows below are cut, and before the formatter next draws
        // labels.
        this.xMax = barData.getXMax();
        axis.setLabelCount(labelCount);

        // Entries of the visible window used to scale the Y axis
        List<BarEntry> barEntries2;
        // With reminders off, the window is the last seven entries, xMax-6 through xMax; this
        // needs at least seven entries whose x equals their list index.
        if (!viewModel.getRemindersEnabled()) {
            barEntries2 = barDataSet.getValues().subList((int)xMax - 6, (int)xMax + 1);
        } else {
            // With reminders on, the window ends at the last positive bar, or at the final entry
            // when it lies within six bars of the end, and starts up to six bars before it.
            int index = findLastPositiveIndex(barDataSet.getValues());
            var values = barDataSet.getValues();
            // Window around the last positive bar. With index 20 and xMax 29 this is subList(14,
            // 21). With index 25 it is subList(19, 30).
            barEntries2 = values.subList(index < 6 ? 0 : index - 6, index + 6 > xMax ? (int) xMax + 1 : index + 1);
        }

        // Raises the axis top to the tallest bar in the window once a bar reaches labelCount, or
        // else keeps labelCount. Example in day view: window values 3, 9, 12 set the top and label
        // count first to 9 and then to 12, while values all below 8 leave the top at 8.
        boolean isDefaultAxis = true;
        float maxValue = labelCount;
        for (var entry : barEntries2) {
            var currentY = entry.getY();

            if (currentY >= maxValue) {
                axis.setAxisMaximum((int) currentY);
                axis.setLabelCount((int) currentY);
                maxValue = currentY;
                isDefaultAxis = false;
            }
        }

        if (isDefaultAxis) {
            axis.setAxisMaximum(labelCount);
        }

        barChart.setData(barData);
        // Seven bars are visible at a time, matching the seven-entry window used for scaling.
        barChart.setVisibleXRange(7, 7);
        // Each data set gets its own listener, holding this BarData and labelCount as its floor,
        // and it rescales the axis while the user scrolls.
        barChart.setOnChartGestureListener(new YMaxGestureListener(this, barData, labelCount));
        // New data always counts as a new selection, so the texts reflect the reloaded values.
        highlightedIndex = -1;

        // highlightValue also fires onValueSelected, which, with highlightedIndex reset, loads
        // statistics and updates the texts for the chosen bar.
        if (!viewModel.getRemindersEnabled()) {
            // With reminders off, the view scrolls to xMax and the latest bar is selected.
            barChart.moveViewToAnimated(xMax, 0, YAxis.AxisDependency.LEFT, 500);
            barChart.highlightValue(xMax, 0);
        } else {
            // Otherwise the last positive bar is selected and the view starts six bars before it,
            // putting that bar at the right edge. Index 20 gives a view from 14 to 20, and index 3
            // one from 0.
            var index3 = findLastPositiveIndex(barDataSet.getValues());
            barChart.moveViewToAnimated(index3 < 6 ? 0 : index3 - 6, 0, YAxis.AxisDependency.LEFT, 500);
            barChart.highlightValue(index3, 0);
        }
    }

    /**
     * Fills the counters, planned-dose text, adherence text and planned-usage list from a summary;
     * null leaves every view unchanged.
     */
    private void bindUsageSummary(ChartSummary summary) {
        if (summary == null) {
            return;
        }

        rescueUsagesCountText.setText(String.valueOf(summary.getTotalDays()));
        dayRescueUsagesCountText.setText(String.valueOf(summary.getIntervalDays()));
        nightRescueUsagesCountText.setText(String.valueOf(summary.getStartDay()));
        // Remaining doses come first and the maximum second in the formatted string.
        allPlannedUsagesText.setText(getString(R.string.number_out_of_number, summary.getRemainingDoses(), summary.getMaxDoses()));

        // A null value hides the adherence text but keeps its space, since INVISIBLE, unlike GONE,
        // still takes part in layout.
        if (summary.getPillsPerDose() != null) {
            adherenceText.setText(getString(R.string.adherence_percent, summary.getPillsPerDose()));
            adherenceText.setVisibility(View.VISIBLE);
        } else {
            adherenceText.setVisibility(View.INVISIBLE);
        }

        var plannedList = summary.getSchedule();

        // An empty schedule swaps in the empty-state layout and does not pass the list to the
        // adapter.
        if (plannedList.isEmpty()) {
            emptyPlannedUsagesLayout.setVisibility(View.VISIBLE);
            plannedUsagesLayout.setVisibility(View.GONE);
        } else {
            plannedUsagesLayout.setVisibility(View.VISIBLE);
            emptyPlannedUsagesLayout.setVisibility(View.GONE);
            plannedUsagesAdapter.submitList(plannedList);
        }
    }

    /**
     * Shows the drug's name, icon, type label and device image; null changes nothing. dosage() and
     * count() are used as drawable resource ids.
     */
    private void bindMedication(ReminderState reminderState) {
        if (reminderState == null) {
            return;
        }

        TextView medicationName = findViewById(R.id.medication_name);
        medicationName.setText(reminderState.name());

        ImageView medicationIcon = findViewById(R.id.medication_icon);
        var dosage = reminderState.dosage();
        medicationIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), dosage, null));

        // When selected() is false, the type label reads rescue if enabled() is true and regular
        // otherwise. When selected() is true, the label is removed from the layout.
        if (!reminderState.selected()) {
            TextView medicationType = findViewById(R.id.medication_type);
            var text = reminderState.enabled() ? getString(R.string.rescue) : getString(R.string.regular);
            medicationType.setText(text);
        } else {
            findViewById(R.id.medication_type).setVisibility(View.GONE);
        }

        if (reminderState.visible()) {
            ImageView deviceImage = findViewById(R.id.device_image);
            deviceImage.setImageResource(reminderState.count());
            deviceImage.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.device_image).setVisibility(View.GONE);
        }
    }

    /**
     * The back arrow goes through the back-press dispatcher, so registered back callbacks run
     * first, and otherwise the activity finishes.
     */
    private void onLeftButtonClicked(View view) {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Each range button acts only when the mode actually changes, so a repeat tap leaves the view
     * model and the button styles alone.
     */
    private void onDayButtonClicked(View view) {
        if (viewModel.getChartViewMode() != MedicationUsageViewModel.ChartViewMode.CHART_VIEW_DAYS) {
            viewModel.setChartViewMode(MedicationUsageViewModel.ChartViewMode.CHART_VIEW_DAYS);
            highlightChartButton((FindAirButton)view);
        }
    }

    private void onWeekButtonClicked(View view) {
        if (viewModel.getChartViewMode() != MedicationUsageViewModel.ChartViewMode.CHART_VIEW_WEEKS) {
            viewModel.setChartViewMode(MedicationUsageViewModel.ChartViewMode.CHART_VIEW_WEEKS);
            highlightChartButton((FindAirButton)view);
        }
    }

    private void onMonthButtonClicked(View view) {
        if (viewModel.getChartViewMode() != MedicationUsageViewModel.ChartViewMode.CHART_VIEW_MONTHS) {
            viewModel.setChartViewMode(MedicationUsageViewModel.ChartViewMode.CHART_VIEW_MONTHS);
            highlightChartButton((FindAirButton)view);
        }
    }

    /**
     * Sends total dosage updates to the limit line. Like the other observers, it is tied to this
     * activity's lifecycle, so updates arrive only while the activity is started and stop when it
     * is destroyed.
     */
    private void observeSelectedIndex() {
        viewModel.getTotalDosage().observe(this, this::updateLimitLine);
    }

    private void observeChartData() {
        viewModel.getChartDataSet().observe(this, this::applyBarDataSet);
    }

    private void observeUsageSummary() {
        viewModel.getChartSummary().observe(this, this::bindUsageSummary);
    }

    private void observeMedication() {
        viewModel.getDrugState().observe(this, this::bindMedication);
    }

    /**
     * Configures the chart once: custom renderers for bars and x labels, the marker view, no-data
     * text, axis styling, the label formatter and the selection listener.
     */
    private void setupChart() {
        barChart = findViewById(R.id.bar_chart);
        barChart.setRenderer(new RoundedBarChartRenderer(
                barChart,
                barChart.getAnimator(),
                barChart.getViewPortHandler()));
        barChart.setXAxisRenderer(new CustomXAxisRenderer(
                barChart.getViewPortHandler(),
                barChart.getXAxis(),
                barChart.getTransformer(YAxis.AxisDependency.LEFT)));

        // Dragging scrolls without moving the highlight, and scaling is off, so the seven-bar
        // width set in applyBarDataSet holds.
        barChart.setHighlightPerDragEnabled(false);
        barChart.setAutoScaleMinMaxEnabled(true);
        barChart.setScaleEnabled(false);

        barChart.getDescription().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);
        barChart.getLegend().setEnabled(false);

        barChart.setExtraBottomOffset(10f);
        barChart.setDrawMarkers(true);
        ChartMarkerView markerView = new ChartMarkerView(this);
        markerView.setChartView(barChart);
        barChart.setMarker(markerView);

        Paint paint = barChart.getPaint(7);
        paint.setTextSize(ViewUtils.dpToPx(this, 14));
        paint.setColor(getResources().getColor(R.color.findair_grey_light));
        paint.setTypeface(ResourcesCompat.getFont(this, R.font.metropolis_regular));

        barChart.setNoDataText(getString(R.string.loading_usages_chart));

        // Labels each bar relative to now, offset by value minus xMax, so bar xMax is the current
        // period. Example in day view with xMax 29: value 27 adds -2 days and shows the short
        // weekday name of two days ago.
        IndexAxisValueFormatter xAxisFormatter = new IndexAxisValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                Calendar daysCalendar = Calendar.getInstance();

                switch (viewModel.getChartViewMode()) {
                    case CHART_VIEW_DAYS:
                        // Adding to DAY_OF_WEEK moves the date by whole days, crossing into
                        // earlier weeks and months as needed.
                        daysCalendar.add(Calendar.DAY_OF_WEEK, (int)-(xMax - value));
                        return daysCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    case CHART_VIEW_WEEKS:
                        // Moves to Monday of the current week as the default locale defines the
                        // week, then back by whole weeks. The label gives that Monday and the day
                        // six days later on two lines.
                        daysCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        daysCalendar.add(Calendar.WEEK_OF_YEAR, (int)-(xMax - value));
                        Calendar endOfTheWeek = (Calendar)daysCalendar.clone();
                        endOfTheWeek.add(Calendar.DAY_OF_YEAR, 6);

                        return daysCalendar.get(Calendar.DATE) + " " + daysCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                                + "\n" + endOfTheWeek.get(Calendar.DATE) + " " + endOfTheWeek.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    case CHART_VIEW_MONTHS:
                        daysCalendar.add(Calendar.MONTH, (int)-(xMax - value));
                        return daysCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    default:
                        // Any mode other than the three handled falls back to the raw x value.
                        return Float.toString(value);
                }
            }
        };

        barChart.getXAxis().setValueFormatter(xAxisFormatter);
        // Taps and the highlightValue calls in applyBarDataSet and onNothingSelected all come
        // through this listener.
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                var currentValueIndex = (int)e.getX();
                var currentChartViewMode = viewModel.getChartViewMode();
                // Skips all work when the same bar is selected again in the same mode, as happens
                // when onNothingSelected restores the highlight.
                if (highlightedIndex == currentValueIndex && chartViewMode == currentChartViewMode) {
                    return;
                }

                highlightedIndex = currentValueIndex;
                chartViewMode = currentChartViewMode;
                // The view model gets the bar index together with xMax; the date text below uses
                // the same offset, xMax minus the index.
                viewModel.loadStatisticsInBackground(currentValueIndex, xMax);
                // The header date uses the same offsets as the axis labels, so it matches the
                // bar's label. Month view also shows the year.
                var selectedDate = Calendar.getInstance();
                switch (currentChartViewMode) {
                    case CHART_VIEW_DAYS:
                        selectedDate.add(Calendar.DAY_OF_WEEK, (int)-(xMax - currentValueIndex));
                        dateText.setText(getString(R.string.statistics_or_journal_day,
                                selectedDate.get(Calendar.DATE),
                                selectedDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                                selectedDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())));
                        break;
                    case CHART_VIEW_WEEKS:
                        selectedDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        selectedDate.add(Calendar.WEEK_OF_YEAR, (int)-(xMax - currentValueIndex));
                        Calendar endOfTheWeek = (Calendar)selectedDate.clone();
                        endOfTheWeek.add(Calendar.DAY_OF_YEAR, 6);
                        dateText.setText(getString(R.string.statistics_week,
                                selectedDate.get(Calendar.DATE),
                                selectedDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                                endOfTheWeek.get(Calendar.DATE),
                                endOfTheWeek.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));
                        break;
                    case CHART_VIEW_MONTHS:
                        selectedDate.add(Calendar.MONTH, (int)-(xMax - currentValueIndex));
                        dateText.setText(getString(R.string.statistics_month,
                                selectedDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                                selectedDate.get(Calendar.YEAR)));
                        break;
                }
                // The headline count is the bar's own height, truncated to an int.
                var count = (int)e.getY();
                allUsagesCountText.setText(String.valueOf(count));
            }

            @Override
            public void onNothingSelected() {
                // Tapping where there is no bar clears the highlight. Re-highlighting the stored
                // index keeps one bar selected, and the check above then ignores the repeated
                // selection.
                barChart.highlightValue(highlightedIndex, 0);
            }
        });

        // The left axis keeps its grid lines but hides its labels and axis line. It starts at 0,
        // and its top is set per data set in applyBarDataSet and while scrolling in
        // YMaxGestureListener.
        var yMaxRenderer = barChart.getAxisLeft();
        yMaxRenderer.setDrawGridLines(true);
        yMaxRenderer.setDrawAxisLine(false);
        yMaxRenderer.setDrawLabels(false);
        yMaxRenderer.setGranularityEnabled(true);
        yMaxRenderer.setSpaceBottom(20f);
        yMaxRenderer.setAxisMinimum(0);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(getResources().getColor(R.color.findair_grey_light));
        xAxis.setTextSize(9f);
        xAxis.setTypeface(ResourcesCompat.getFont(this, R.font.metropolis_regular));
    }

    /**
     * Only with reminders off, reloads the chart each time the database-saved broadcast arrives.
     * The receiver is created once and registered as not exported, so broadcasts from other apps
     * do not reach it.
     */
    private void registerUsageReceiver() {
        if (!viewModel.getRemindersEnabled()) {
            if (usageReceiver == null) {
                usageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        viewModel.loadChartInBackground();
                    }
                };
            }

            ContextCompat.registerReceiver(this, usageReceiver, IntentFilters.databaseSavedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The provider keeps one view model for this activity across configuration changes, so the
     * factory and its extras matter only on first creation. Absent extras default to true, -1 and
     * false.
     */
    private void initViewModel() {
        viewModel = new ViewModelProvider(this, new MedicationUsageViewModel.ViewModelFactory(getApplication(),
                getIntent().getBooleanExtra("eu.soltavia.isBottleRescue", true),
                getIntent().getIntExtra("eu.soltavia.isIndexOfRegularBottle", -1),
                getIntent().getBooleanExtra("eu.soltavia.isDeletedMedication", false))).get(MedicationUsageViewModel.class);

        // Observers are attached before the refresh is requested, and after bindViews so that the
        // bind methods find their views.
        observeMedication();
        observeChartData();
        observeSelectedIndex();
        observeUsageSummary();
        viewModel.refresh();
    }

    /**
     * Looks up views, wires the button and inset listeners, builds the planned-usage list and then
     * sets up the chart. It must run before initViewModel, because the observers write into these
     * fields.
     */
    private void bindViews() {
        var navigationBar = (FindAirNavigationBar)findViewById(R.id.navigation_bar);
        navigationBar.setLeftButtonClickListener(this::onLeftButtonClicked);
        // Pushes the navigation bar below the status bar by setting its top margin to the status
        // bar height; the insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.MarginLayoutParams navigationBarMargins = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                navigationBarMargins.topMargin = systemInsets.top;
                v.setLayoutParams(navigationBarMargins);
                return insets;
            }
        });

        var bottomNavigation = findViewById(R.id.planned_usages_card);
        // Keeps the planned-usages card 16dp above the system bars' bottom inset.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavigation, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams bottomNavBarMargins = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                bottomNavBarMargins.bottomMargin = systemInsets.bottom + ViewUtils.dpToPx(StatisticsActivity.this, 16);
                v.setLayoutParams(bottomNavBarMargins);
                return insets;
            }
        });

        dateText = findViewById(R.id.date_text);
        allUsagesCountText = findViewById(R.id.all_usages_count);

        rescueUsagesCountText = findViewById(R.id.rescue_usages_count);
        dayRescueUsagesCountText = findViewById(R.id.day_rescue_usages_count);
        nightRescueUsagesCountText = findViewById(R.id.night_rescue_usages_count);
        allPlannedUsagesText = findViewById(R.id.all_planned_usages_text);
        adherenceText = findViewById(R.id.adherence_text);

        dayButton = findViewById(R.id.day_button);
        weekButton = findViewById(R.id.week_button);
        monthButton = findViewById(R.id.month_button);

        plannedUsagesLayout = findViewById(R.id.planned_usages_layout);
        emptyPlannedUsagesLayout = findViewById(R.id.empty_planned_usages);

        RecyclerView plannedUsagesRecyclerView = findViewById(R.id.planned_usages_recycler_view);
        plannedUsagesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a field so bindUsageSummary can submit lists to it.
        plannedUsagesRecyclerView.setAdapter(plannedUsagesAdapter = new PlannedUsageAdapter2());

        dayButton.setOnClickListener(this::onDayButtonClicked);
        weekButton.setOnClickListener(this::onWeekButtonClicked);
        monthButton.setOnClickListener(this::onMonthButtonClicked);

        setupChart();
    }

    /**
     * Resets all three buttons, then fills the chosen one with blue and gives it white text, so
     * exactly one button looks selected.
     */
    private void highlightChartButton(FindAirButton button)
    {
        resetButtonStyles();
        button.setBackgroundDrawableColor(getResources().getColor(R.color.findair_blue_light));
        button.setBorder(1, getResources().getColor(R.color.findair_blue_light));
        button.setTextColor(getResources().getColor(R.color.findair_white));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Order matters: edge-to-edge comes before super.onCreate, and window features before
        // setContentView. Views are bound before the view model is built, and the view model
        // before the receiver, which reads getRemindersEnabled.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_statistics);
        bindViews();
        initViewModel();
        registerUsageReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregisters under the same reminders condition that registered the receiver, so each
        // registration is paired with one unregistration.
        if (!viewModel.getRemindersEnabled()) {
            if (usageReceiver != null) {
                unregisterReceiver(usageReceiver);
            }
        }

        super.onDestroy();
    }
}
