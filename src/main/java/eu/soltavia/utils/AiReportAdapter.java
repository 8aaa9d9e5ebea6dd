/*
 * Shows a list of EventDO reports in a RecyclerView, one row per event with a "generated on" date
 * and a view button. ListAdapter holds the list and diffs each submitted list through
 * AiReportDiffCallback. That callback matches rows by event id and rebinds a row when its date,
 * title or JSON changed. onCreateViewHolder inflates the row and caches its two views in
 * AiReportViewHolder. onBindViewHolder formats the event date in the default locale and wires the
 * button to the OnReportClickListener given at construction.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.models.nosql.EventDO;

import eu.soltavia.R;

import java.util.Locale;

public class AiReportAdapter extends ListAdapter<EventDO, AiReportAdapter.AiReportViewHolder> {

    private final OnReportClickListener listener;

    public AiReportAdapter(OnReportClickListener listener) {
        super(new AiReportAdapter.AiReportDiffCallback());
        this.listener = listener;
    }

    @Override
    public AiReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asthma_ai_report,
                parent, false);
        return new AiReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AiReportViewHolder holder, int position) {
        final EventDO item = getItem(position);
        // The date is a Double; longValue() drops any fraction and the formatter reads the result
        // as epoch milliseconds.
        final String generatedOn = DateFormatProvider.getDateFormat(Locale.getDefault())
                .format(item.getDate().longValue());
        holder.generatedOnText.setText(holder.itemView.getResources().getString(
                R.string.generated_on, generatedOn));
        // The lambda captures this bind's item, so a rebound holder gets a new listener for its
        // new event.
        holder.viewButton.setOnClickListener((v) -> notifyReportClicked(item, v));
    }

    private void notifyReportClicked(EventDO item, View view) {
        listener.onReportClicked(item);
    }

    private static class AiReportDiffCallback extends DiffUtil.ItemCallback<EventDO> {

        @Override
        public boolean areContentsTheSame(EventDO oldItem, EventDO newItem) {
            // Equals is called on the old item's values, so date, title and JSON must be non-null.
            // Any difference among the three makes DiffUtil rebind the row in place.
            return oldItem.getDate().equals(newItem.getDate())
                    && oldItem.getTitle().equals(newItem.getTitle())
                    && oldItem.getJson().equals(newItem.getJson());
        }

        @Override
        public boolean areItemsTheSame(EventDO oldItem, EventDO newItem) {
            // Identity is the event id alone, so an event whose content changes but whose id stays
            // is updated rather than removed and re-inserted.
            return oldItem.getEventId().equals(newItem.getEventId());
        }
    }

    public static class AiReportViewHolder extends RecyclerView.ViewHolder {
        TextView generatedOnText;
        TextView viewButton;

        public AiReportViewHolder(View itemView) {
            super(itemView);

            generatedOnText = itemView.findViewById(R.id.report_generated_on_text);
            viewButton = itemView.findViewById(R.id.view_report_button);
        }
    }

    public interface OnReportClickListener {
        /**
         * Callback for when an item has been selected.
         *
         * @param aiReport The EventDO item that corresponds to the selected view
         */
        void onReportClicked(EventDO aiReport);
    }
}
