/*
 * Shows a RecyclerView list of medications. Each row holds a name, an icon, an optional device
 * image, a description and a weekly bar chart. Rows come from ReminderState and ChartDataSetState
 * pairs submitted through ListAdapter; DiffUtil matches rows by ReminderState id and rebinds a row
 * when any shown value changes. The view holder sets up the chart's fixed look once, and
 * onBindViewHolder supplies the pair's data set, scales the y axis and adds the optional limit
 * line. A tap on the row or on its chart reports the adapter position to ItemListener.
 */
package eu.soltavia.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import eu.soltavia.R;

import java.util.Objects;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MedicationUsageAdapter extends ListAdapter<Pair<ReminderState, ChartDataSetState>, MedicationUsageAdapter.UsageViewHolder> {
    /**
     * Looks up the row views and configures the chart once per holder, so binding only has to
     * supply data.
     */
    public static class UsageViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView typeText;
        ImageView iconImage;
        ImageView deviceImage;
        TextView descriptionText;
        TextView adherenceText;
        BarChart chart;

        public UsageViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.medication_name);
            typeText = v.findViewById(R.id.medication_type);
            iconImage = v.findViewById(R.id.medication_icon);
            deviceImage = v.findViewById(R.id.device_image);
            descriptionText = v.findViewById(R.id.statistics_description);
            adherenceText = v.findViewById(R.id.adherence_text);
            typeText.setText(R.string.regular);
            chart = v.findViewById(R.id.bar_chart);
            // Bars are drawn by RoundedBarChartRenderer in place of the chart's default renderer.
            chart.setRenderer(new RoundedBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
            chart.setScaleEnabled(false);
            chart.setFitBars(true);
            Description description = chart.getDescription();
            description.setEnabled(false);
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);
            Legend legend = chart.getLegend();
            legend.setEnabled(false);
            chart.setExtraBottomOffset(10);
            chart.setHighlightPerTapEnabled(false);
            chart.setHighlightPerDragEnabled(false);

            // The info paint styles the no-data text, which shows until onBindViewHolder calls
            // setData.
            Paint p = chart.getPaint(Chart.PAINT_INFO);
            p.setTextSize(ViewUtils.dpToPx(v.getContext(), 14));
            p.setColor(v.getResources().getColor(R.color.findair_grey_light));
            p.setTypeface(ResourcesCompat.getFont(v.getContext(), R.font.metropolis_regular));
            chart.setNoDataText(v.getContext().getString(R.string.loading_usages_chart));

            YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawGridLines(true);
            yAxis.setDrawAxisLine(false);
            // Left axis labels are hidden; the axis still supplies grid lines, starts at 0 and
            // steps in whole numbers.
            yAxis.setDrawLabels(false);
            yAxis.setGranularity(1);
            yAxis.setSpaceBottom(20);
            yAxis.setAxisMinimum(0);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextColor(v.getResources().getColor(R.color.findair_grey_light));
            xAxis.setTextSize(9f);
            xAxis.setTypeface(ResourcesCompat.getFont(v.getContext(), R.font.metropolis_regular));
            // Maps a bar index to a short weekday name counted from today: index n is today plus n
            // + 1 days. If today is Monday, index 0 gives Tuesday and index 6 gives Monday, so
            // seven bars end on today. getShortWeekdays is indexed by Calendar's DAY_OF_WEEK
            // values 1 to 7.
            xAxis.setValueFormatter(new IndexAxisValueFormatter() {
                @Override
                public String getAxisLabel(float value, AxisBase axis) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_WEEK, (int)value + 1);
                    return DateFormatSymbols.getInstance().getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];
                }
            });
        }
    }

    /**
     * Receives the adapter position of tapped rows.
     */
    private final ItemListener listener;

    public MedicationUsageAdapter(ItemListener lis) {
        super(new DiffUtil.ItemCallback<Pair<ReminderState, ChartDataSetState>>() {
            @Override
            public boolean areItemsTheSame(Pair<ReminderState, ChartDataSetState> oldItem, Pair<ReminderState, ChartDataSetState> newItem) {
                // Two rows count as the same item when their ReminderState ids match, whatever
                // their other fields hold.
                return oldItem.first.id() == newItem.first.id();
            }

            @Override
            public boolean areContentsTheSame(Pair<ReminderState, ChartDataSetState> oldItem, Pair<ReminderState, ChartDataSetState> newItem) {
                // Every value shown by the row is compared, so a change in any of them rebinds the
                // row.
                return oldItem.first.name().equals(newItem.first.name()) && oldItem.first.dosage() == newItem.first.dosage() &&
                        oldItem.first.visible() == newItem.first.visible() && Objects.equals(oldItem.second.getDataSet(), newItem.second.getDataSet()) &&
                        oldItem.second.getIndex() == newItem.second.getIndex() &&
                        Objects.equals(oldItem.first.count(), newItem.first.count()) &&
                        Objects.equals(oldItem.second.getLabel(), newItem.second.getLabel()) &&
                        Objects.equals(oldItem.second.getMaxValue(), newItem.second.getMaxValue());
            }
        });
        this.listener = lis;
    }

    /**
     * Both click paths pass on only the position; the clicked view is not forwarded.
     */
    private void onItemClick(int pos, View v) {
        this.listener.onItemSelected(pos);
    }

    private void onChartClick(int pos, View v) {
        this.listener.onItemSelected(pos);
    }
    /**
     * Makes ListAdapter's protected getItem public so callers can read the pair at a position.
     */
    public Pair<ReminderState, ChartDataSetState> getItemPair(int pos) {
        return getItem(pos);
    }

    @Override
    public void onBindViewHolder(UsageViewHolder holder, int position) {
        Pair<ReminderState, ChartDataSetState> item = getItem(position);

        // The holder's current adapter position is read at click time and is what the listener receives.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) MedicationUsageAdapter.this.onItemClick(pos, v);
        });
        holder.chart.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) MedicationUsageAdapter.this.onChartClick(pos, v);
        });

        holder.nameText.setText(item.first.name());
        // dosage() is used here as a drawable resource id, and count() below is used as an image
        // resource id.
        holder.iconImage.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), item.first.dosage(), null));
        holder.deviceImage.setVisibility(item.first.visible() ? View.VISIBLE : View.GONE);
        holder.descriptionText.setText(item.second.getLabel());

        if(item.first.visible()) {
            holder.deviceImage.setVisibility(View.VISIBLE);
            holder.deviceImage.setImageResource(item.first.count());
        } else {
            holder.deviceImage.setVisibility(View.GONE);
        }

        // The item's data set object is recolored in place on every bind.
        BarDataSet dataSet = item.second.getDataSet();
        dataSet.setColor(holder.itemView.getResources().getColor(R.color.findair_grey_dark));
        dataSet.setHighLightColor(holder.itemView.getResources().getColor(R.color.findair_blue_light));
        dataSet.setHighLightAlpha(255);

        BarData barData = new BarData(dataSet);

        YAxis yAxis = holder.chart.getAxisLeft();
        // The y axis always reaches at least 6. A tallest bar of 3 gives an axis from 0 to 6 with
        // 6 labels; a tallest bar of 9 gives 0 to 9 with 9 labels.
        yAxis.setLabelCount(barData.getYMax() < 6 ? 6 : (int)barData.getYMax());
        yAxis.setAxisMaximum(barData.getYMax() < 6 ? 6 : barData.getYMax());

        // Existing limit lines are removed first. An index of 0 adds no line. Any other index adds
        // a dashed line at that y value.
        yAxis.removeAllLimitLines();
        if(item.second.getIndex() != 0) {
            LimitLine limitLine = new LimitLine(item.second.getIndex());
            limitLine.setLineWidth(2f);
            limitLine.enableDashedLine(10f, 10f, 0f);
            limitLine.setLineColor(holder.itemView.getResources().getColor(R.color.findair_blue_extra_light));
            yAxis.addLimitLine(limitLine);
        }

        // Each bar is 0.7 x-axis units wide.
        barData.setBarWidth(0.7f);
        barData.setValueTextSize(11f);
        barData.setValueTextColor(Color.BLACK);
        barData.setValueTypeface(ResourcesCompat.getFont(holder.itemView.getContext(), R.font.metropolis_regular));
        // Bar values are printed truncated to integers, so 2.9 shows as 2.
        barData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return Integer.toString((int)value);
            }
        });

        holder.chart.setData(barData);


        // The adherence line appears only when getMaxValue is non-null, with that value formatted
        // into weekly_adherence_percent.
        if(item.second.getMaxValue() != null) {
            holder.adherenceText.setVisibility(View.VISIBLE);
            holder.adherenceText.setText(holder.itemView.getContext().getString(R.string.weekly_adherence_percent, item.second.getMaxValue()));
        } else {
            holder.adherenceText.setVisibility(View.GONE);
        }

        // Redraws the chart with the new data, limit line and axis range.
        holder.chart.invalidate();
    }

    @Override
    public UsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, because RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_medication_usage_chart, parent, false);
        return new UsageViewHolder(v);
    }

    /**
     * Callback for taps on a row or its chart; it receives the adapter position.
     */
    public interface ItemListener {
        void onItemSelected(int position);
    }
}
