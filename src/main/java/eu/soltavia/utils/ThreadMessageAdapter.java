/*
 * Rows come from lists submitted to the ListAdapter. getItemViewType sorts each item into one of
 * two view types, onCreateViewHolder inflates the bubble layout for that type, and
 * onBindViewHolder fills in the text, the time and the click behaviour. MessageDiffCallback
 * decides which rows DiffUtil keeps, moves or replaces.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.Locale;

/**
 * The messages of one thread as chat bubbles: the user's own messages use the "mine" layout and
 * everything else the "other" layout. Tapping a doctor's message runs onDoctorMessageClick.
 */
public class ThreadMessageAdapter extends ListAdapter<ReportNotesItem, ThreadMessageAdapter.MessageViewHolder> {
    private final Runnable onDoctorMessageClick;

    public ThreadMessageAdapter(Runnable onDoctorMessageClick) {
        super(new MessageDiffCallback());
        this.onDoctorMessageClick = onDoctorMessageClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Only REPORT_USER_MESSAGE maps to 0. Every other type, doctor messages included, maps to
        // 1, and onCreateViewHolder relies on exactly these two values.
        return getItem(position).getType() == ReportNotesItem.MessageType.REPORT_USER_MESSAGE ? 0 : 1;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.item_mine_message : R.layout.item_other_message;
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ReportNotesItem item = getItem(position);
        // The image view is hidden on each bind, so a reused holder never shows an image; nothing
        // here fills it.
        holder.imageView.setVisibility(View.GONE);
        holder.messageText.setText(item.getNotes().getNote());
        if (item.getNotes().getDate() != null) {
            // The time is formatted in the device's default locale through DateFormatProvider.
            holder.timeText.setText(DateFormatProvider.getDateTimeFormat(holder.itemView.getContext(), Locale.getDefault()).format(item.getNotes().getDate()));
        } else {
            // Clearing the time when there is no date keeps a recycled holder from showing the
            // previous message's time.
            holder.timeText.setText(null);
        }
        // Listeners are set on every bind because holders are reused.
        if (item.getType() == ReportNotesItem.MessageType.REPORT_DOCTOR_MESSAGE) {
            holder.itemView.setOnClickListener(v -> onDoctorMessageClick.run());
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;
        ImageView imageView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }

    public static class MessageDiffCallback extends DiffUtil.ItemCallback<ReportNotesItem> {
        @Override
        public boolean areItemsTheSame(@NonNull ReportNotesItem oldItem, @NonNull ReportNotesItem newItem) {
            // Identity and content both use equals, so an item with any changed field counts as a
            // different item. DiffUtil then removes and inserts that row instead of rebinding it
            // in place.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull ReportNotesItem oldItem, @NonNull ReportNotesItem newItem) {
            return oldItem.equals(newItem);
        }
    }
}
