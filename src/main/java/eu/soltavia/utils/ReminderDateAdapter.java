/*
 * RecyclerView ListAdapter showing a list of Long timestamps as formatted times. The diff callback
 * treats two items as the same item, with the same contents, only when their values are equal, so
 * a changed timestamp is handled as a removal plus an insertion. Each bind fetches a time format
 * from DateFormatProvider for the row's context and the default locale, so locale and format
 * changes show up on the next bind.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReminderDateAdapter extends ListAdapter<Long, ReminderDateAdapter.DateViewHolder> {
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        /**
         * Resolved once per holder so that binding does not repeat the lookup.
         */
        TextView dateText;

        public DateViewHolder(@NonNull View itemView) {
            super(itemView);

            dateText = itemView.findViewById(R.id.dateTV);
        }
    }

    public ReminderDateAdapter() {
        super(new LongItemCallback());
    }

    /**
     * Both checks compare values, so boxed Longs from different lists still match.
     */
    private static class LongItemCallback extends DiffUtil.ItemCallback<Long> {
        @Override
        public boolean areContentsTheSame(@NonNull Long oldItem, @NonNull Long newItem) {
            return oldItem.compareTo(newItem) == 0;
        }

        @Override
        public boolean areItemsTheSame(@NonNull Long oldItem, @NonNull Long newItem) {
            return oldItem.equals(newItem);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderDateAdapter.DateViewHolder holder, int position) {
        Long date = getItem(position);

        // The format is fetched on every bind.
        SimpleDateFormat dateFormat = DateFormatProvider.getTimeFormat(holder.itemView.getContext(), Locale.getDefault());
        // DateFormat.format accepts a Number and reads it as milliseconds since the epoch.
        holder.dateText.setText(dateFormat.format(date));
    }

    @NonNull
    @Override
    public ReminderDateAdapter.DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View reminderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_mini_reminder, parent, false);
        return new ReminderDateAdapter.DateViewHolder(reminderView);
    }
}
