/*
 * RecyclerView list adapter for planned usage rows, each pairing a scheduled time with three
 * integers. ListAdapter diffs each submitted list with DiffCallback. Rows with the same time count
 * as the same item and are redrawn only when the time or one of the numbers changed. Each bind
 * formats the time for the device locale and fills the dosage and adherence text from string
 * resources.
 */
package eu.soltavia.utils;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Triple;

import eu.soltavia.R;

import java.util.Calendar;
import java.util.Locale;

public class PlannedUsageAdapter2 extends ListAdapter<Pair<Calendar, Triple<Integer, Integer, Integer>>, PlannedUsageAdapter2.PlannedUsageViewHolder> {

    public PlannedUsageAdapter2() {
        super(new DiffCallback());
    }

    @Override
    public PlannedUsageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View planCard = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_statistics_planned_usage, parent, false);
        return new PlannedUsageViewHolder(planCard);
    }

    @Override
    public void onBindViewHolder(PlannedUsageViewHolder holder, int position) {
        Pair<Calendar, Triple<Integer, Integer, Integer>> item = getItem(position);
        // Formats the instant from getTimeInMillis with the locale-aware time format that
        // DateFormatProvider supplies.
        String time = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(item.first.getTimeInMillis());
        holder.timeTextView.setText(time);
        // The arguments go in as second then first, the reverse of Triple order, and the third
        // value feeds adherence_percent below.
        holder.dosageTextView.setText(holder.itemView.getResources().getString(R.string.number_out_of_number, item.second.getSecond(), item.second.getFirst()));
        holder.adherenceText.setText(holder.itemView.getResources().getString(R.string.adherence_percent, item.second.getThird()));
        // Set on every bind so that a recycled row always shows the adherence text.
        holder.adherenceText.setVisibility(View.VISIBLE);
    }

    private static class DiffCallback extends DiffUtil.ItemCallback<Pair<Calendar, Triple<Integer, Integer, Integer>>> {

        @Override
        public boolean areContentsTheSame(Pair<Calendar, Triple<Integer, Integer, Integer>> oldItem,
                       Pair<Calendar, Triple<Integer, Integer, Integer>> newItem) {
            // Calendars are compared by millisecond instant, so two instances for the same moment
            // match. The Integers use equals rather than reference comparison.
            return oldItem.first.getTimeInMillis() == newItem.first.getTimeInMillis()
                    && oldItem.second.getFirst().equals(newItem.second.getFirst())
                    && oldItem.second.getSecond().equals(newItem.second.getSecond())
                    && oldItem.second.getThird().equals(newItem.second.getThird());

        }

        @Override
        public boolean areItemsTheSame(Pair<Calendar, Triple<Integer, Integer, Integer>> oldItem,
                                   Pair<Calendar, Triple<Integer, Integer, Integer>> newItem) {
            // The time alone identifies a row, so two rows with equal times are diffed as one
            // item.
            return oldItem.first.getTimeInMillis() == newItem.first.getTimeInMillis();
        }
    }

    public static class PlannedUsageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so each bind reuses them.
         */
        TextView timeTextView, dosageTextView, adherenceText;

        public PlannedUsageViewHolder(View itemView) {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.time_text_view);
            dosageTextView = itemView.findViewById(R.id.dosage_text_view);
            adherenceText = itemView.findViewById(R.id.adherence_text);
        }
    }
}
