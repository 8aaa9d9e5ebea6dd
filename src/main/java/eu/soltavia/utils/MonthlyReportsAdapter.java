/*
 * Shows reports grouped by month as a RecyclerView of month rows, each with a heading and its own
 * nested list. Each item pairs a Calendar, whose month and year form the heading, with that
 * month's reports. Binding creates a fresh UsagesReportAdapter for the nested list, gives it this
 * adapter's click listener and submits the month's reports. MonthDiffCallback lets ListAdapter
 * work out what changed when a new list of months is submitted.
 */
package eu.soltavia.utils;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import eu.soltavia.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthlyReportsAdapter extends ListAdapter<Pair<Calendar, List<Report>>, MonthlyReportsAdapter.MonthViewHolder> {
    /**
     * Shared by every nested adapter, so clicks from all months reach this one listener.
     */
    private final UsagesReportAdapter.OnUsagesReportClickListener listener;

    public MonthlyReportsAdapter(UsagesReportAdapter.OnUsagesReportClickListener listener) {
        super(new MonthDiffCallback());
        this.listener = listener;
    }

    @Override
    public MonthlyReportsAdapter.MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monthly_reports, parent, false);
        return new MonthlyReportsAdapter.MonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthViewHolder holder, int position) {
        final Calendar month = this.getItem(position).first;
        // The month name uses the long form in the device's default locale, such as "March", and
        // is combined with the year through the statistics_month string.
        final String monthName = month.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        final int monthYear = month.get(java.util.Calendar.YEAR);
        holder.dateText.setText(holder.itemView.getResources().getString(R.string.statistics_month, monthName, monthYear));

        // A new layout manager and adapter are set on each bind, so a recycled row never keeps the
        // previous month's nested adapter.
        holder.reportsList.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        final ListAdapter<Report, UsagesReportAdapter.UsagesReportViewHolder> adapter = new UsagesReportAdapter(this.listener);
        holder.reportsList.setAdapter(adapter);

        adapter.submitList(this.getItem(position).second);
    }

    public static class MonthViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        TextView dateText;
        androidx.recyclerview.widget.RecyclerView reportsList;

        public MonthViewHolder(View itemView) {
            super(itemView);

            this.dateText = itemView.findViewById(R.id.date_text);
            this.reportsList = itemView.findViewById(R.id.reports_of_one_month_recycler_view);
        }
    }

    /**
     * One check compares the months' Calendar instants. The other compares the reports each
     * month holds.
     */
    private static class MonthDiffCallback extends DiffUtil.ItemCallback<Pair<Calendar, List<Report>>> {
        @Override
        public boolean areContentsTheSame(Pair<Calendar, List<Report>> item1, Pair<Calendar, List<Report>> item2) {
            // Relies on List.equals, so contents match only when both months hold equal reports in
            // the same order.
            return item1.second.equals(item2.second);
        }

        @Override
        public boolean areItemsTheSame(Pair<Calendar, List<Report>> item1, Pair<Calendar, List<Report>> item2) {
            // Compares exact instants, so two Calendars in the same month but set to different
            // times count as different items.
            return item1.first.getTimeInMillis() == item2.first.getTimeInMillis();
        }
    }
}
