/*
 * Draws the connection-state history of two devices as two horizontal timelines. Events arrive
 * from two LiveData streams on ConnectionStatsViewModel, one per chart. Each event becomes a start
 * point and, if it has ended, an end point, all at y = 0 and with x in minutes. The points are
 * grouped into five coloured data sets by state. Axis labels and the tapped-point readout turn x
 * back into a local date. onCreate configures both charts and attaches the observers before it
 * asks the view model to load events for the two device addresses read from per-user preferences.
 */
package eu.soltavia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.models.nosql.ConnectionEventDO;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import eu.soltavia.R;
import eu.soltavia.utils.ConnectionState;
import eu.soltavia.utils.ConnectionStatsViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the connection state history of two devices on two charts, one line per state, with x in
 * minutes since referenceTimeMillis.
 */
public class DeviceTimeline extends AppCompatActivity {

    /**
     * Supplies both event streams; nothing is shown until loadForDevices, called at the end of
     * onCreate, produces data.
     */
    ConnectionStatsViewModel viewModel;

    /**
     * Receives events from getFirstEvents.
     */
    LineChart primaryChart;
    /**
     * Receives events from getSecondEvents.
     */
    LineChart secondaryChart;

    /**
     * Shared by the selection listeners of both charts, so it shows whichever point was tapped
     * last on either chart.
     */
    TextView selectedTimeView;

    // Jan 1st 2016 (UTC)
    long referenceTimeMillis = 1451606400000L;

    /**
     * The start point is always added before the optional end point, so an event shows as a
     * segment from start to end. An event with no end is a single point.
     */
    private void addEntries(List<Entry> list,Entry endEntry, Entry startEntry) {
        list.add(startEntry);
        if (endEntry != null) {
            list.add(endEntry);
        }
    }

    /**
     * Lines, circles and highlight all use the one state colour, so a point's colour identifies
     * its state.
     */
    private LineDataSet createDataSet(List<Entry> list, int color, String title) {
        LineDataSet lineDataSet = new LineDataSet(list, title);
        lineDataSet.setHighlightEnabled(true);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setColors(color);
        lineDataSet.setCircleColor(color);
        lineDataSet.setCircleRadius(4f);

        return lineDataSet;
    }

    private void onBackClicked(View view) {
        this.getOnBackPressedDispatcher().onBackPressed();
    }

    private void setPrimaryData(List<ConnectionEventDO> data) {
        setChartData(data, primaryChart);
    }

    private void setSecondaryData(List<ConnectionEventDO> data) {
        setChartData(data, secondaryChart);
    }

    /**
     * Converts events into five per-state data sets and replaces the chart's data. An empty list
     * returns early and leaves whatever the chart showed before. Example: an event starting 90
     * minutes after referenceTimeMillis, i.e. at 1451611800000, gets x = 5400000 / 60000 = 90.0.
     */
    private void setChartData(List<ConnectionEventDO> data, LineChart lineChart) {
        Log.d("findair", "setting data, size: " + data.size());
        if (data.isEmpty()) {
            return;
        }

        List<Entry> hvSearchingEntries = new ArrayList<>();
        List<Entry> hvAppStartEntries = new ArrayList<>();
        List<Entry> hvConnectingEntries = new ArrayList<>();
        List<Entry> hvAutoConnectingEntries = new ArrayList<>();
        List<Entry> hvConnectedEntries = new ArrayList<>();
        for (ConnectionEventDO event: data) {
            // x values are minutes since referenceTimeMillis
            Entry startEntry = new Entry((event.getStartDate() - referenceTimeMillis) / 60000f, 0f);
            startEntry.setData(event);
            Entry endEntry = null;
            // An end date of zero or less means the event has not ended, so only its start point
            // is drawn.
            if (event.getEndDate() > 0) {
                endEntry = new Entry((event.getEndDate() - referenceTimeMillis) / 60000f, 0f);
                endEntry.setData(event);
            }


            // States are stored as enum ordinals, so the mapping depends on the declaration order
            // of ConnectionState. Events whose state matches none of these five branches are
            // dropped.
            if (event.getState() == ConnectionState.APP_START.ordinal()){
                addEntries(hvAppStartEntries, endEntry, startEntry);
            } else if (event.getState() == ConnectionState.SEARCHING.ordinal()) {
                addEntries(hvSearchingEntries, endEntry, startEntry);
            } else if (event.getState() == ConnectionState.CONNECTING.ordinal()) {
                addEntries(hvConnectingEntries, endEntry, startEntry);
            } else if (event.getState() == ConnectionState.AUTO_CONNECTING.ordinal()) {
                addEntries(hvAutoConnectingEntries, endEntry, startEntry);
            } else if (event.getState() == ConnectionState.CONNECTED.ordinal()) {
                addEntries(hvConnectedEntries, endEntry, startEntry);
            }
        }
        // All five sets are built even when empty, so every chart always carries the same five
        // sets in the same order.
        Resources res = getResources();
        LineDataSet hvSearchingSet = createDataSet(hvSearchingEntries, res.getColor(R.color.findair_blue), "searching");
        LineDataSet hvAppStartsSet = createDataSet(hvAppStartEntries, Color.parseColor("#E42727"), "app_start");
        LineDataSet hvConnectingSet = createDataSet(hvConnectingEntries, res.getColor(R.color.pef_yellow), "connecting");
        LineDataSet hvAutoConnectingSet = createDataSet(hvAutoConnectingEntries, Color.parseColor("#F5486B"), "auto_connecting");
        LineDataSet hvConnectedSet = createDataSet(hvConnectedEntries, Color.parseColor("#68D31E"), "connected");

        LineData lineData = new LineData(hvSearchingSet);
        lineData.addDataSet(hvAppStartsSet);
        lineData.addDataSet(hvConnectingSet);
        lineData.addDataSet(hvAutoConnectingSet);
        lineData.addDataSet(hvConnectedSet);
        // invalidate forces a redraw with the new data.
        lineChart.setData(lineData);
        lineChart.invalidate();
    }

    /**
     * Every entry has y = 0 and Y scaling is off, so each chart is a single horizontal track that
     * the user can zoom and pan only along time.
     */
    private void configureChart(LineChart lineChart) {
        lineChart.getDescription().setEnabled(false);
        lineChart.setAutoScaleMinMaxEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setTouchEnabled(true);


        // configure X axis
        XAxis xAxis = lineChart.getXAxis();
        // Granularity of 1 keeps axis labels at least one minute apart, which matches the minute
        // resolution of x.
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Each chart gets its own formatter instance. The output uses the device's default time
        // zone, so in UTC x = 90 formats as "01 01 01:30".
        xAxis.setValueFormatter(new ValueFormatter() {
            private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM HH:mm", Locale.ENGLISH);

            @Override
            public String getFormattedValue(float value) {
                // The x value is a float count of minutes since referenceTimeMillis, which stays
                // well below 2^24, so minutes are kept exactly.
                long millis = (long) ((double) value * 60000) + referenceTimeMillis;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                return dateFormat.format(calendar.getTime());
            }
        });

        // The selected time comes from the same minutes-to-millis conversion as the axis labels,
        // so it matches the label under the tapped point.
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                DateFormat formatter = new SimpleDateFormat("dd MM HH:mm", Locale.ENGLISH);
                Log.d("chart_selection", "selected");
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis((long)((double) e.getX() * 60000) + referenceTimeMillis);
                selectedTimeView.setText(formatter.format(date.getTime()));
            }

            @Override
            public void onNothingSelected() {
                Log.d("chart_selection", "not selected");
                selectedTimeView.setText("");
            }
        });

        // configure Y axis
        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        // Minimum and maximum are both 0, the y value every entry uses, so the points lie on one
        // line and show no Y labels.
        yAxis.setAxisMinimum(0);
        yAxis.setLabelCount(1);
        yAxis.setAxisMaximum(0);
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * A two-step lookup: the shared preferences file gives the user id, and the file named after
     * that id holds the address. Returns "" when no address is stored.
     */
    public String getBlueDeviceAddress() {
        SharedPreferences sp = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        sp = getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sp.getString("deviceAddressBlue", "");
    }

    /**
     * The same two-step lookup as getBlueDeviceAddress, for the red device's key.
     */
    public String getRedDeviceAddress() {
        SharedPreferences sp = getSharedPreferences("findairPrefs", Context.MODE_PRIVATE);
        String userId = sp.getString("userId", "");
        sp = getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sp.getString("deviceAddressRed", "");
    }

    /**
     * Charts are configured and both observers attached before loadForDevices runs, so the first
     * emitted events land on charts that are already set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_device_timeline);

        View parent = this.findViewById(R.id.parent);
        // Pads the root by the status bar at the top and the system bars at the bottom so the
        // drawn-under content stays visible. Returning the insets unchanged lets child views see
        // them too.
        ViewCompat.setOnApplyWindowInsetsListener(parent, new OnApplyWindowInsetsListener() {
           @Override
           public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
               Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
               Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
               view.setPadding(0, statusBars.top, 0, systemBars.bottom);
               return windowInsets;
           }
        });

        this.viewModel = new ViewModelProvider(this).get(ConnectionStatsViewModel.class);

        View backIV = this.findViewById(R.id.backIV);
        backIV.setOnClickListener((view) -> this.onBackClicked(view));

        this.selectedTimeView = this.findViewById(R.id.primaryTV);
        this.primaryChart = this.findViewById(R.id.timelinePrimary);
        this.secondaryChart = this.findViewById(R.id.timelineSecondary);

        configureChart(this.primaryChart);
        configureChart(this.secondaryChart);

        this.viewModel.getFirstEvents().observe(this, (data) -> this.setPrimaryData(data));
        this.viewModel.getSecondEvents().observe(this, (data) -> this.setSecondaryData(data));

        // The blue address is passed first and the red second. This order decides which device
        // feeds which stream.
        this.viewModel.loadForDevices(this.getBlueDeviceAddress(), this.getRedDeviceAddress());
    }
}
