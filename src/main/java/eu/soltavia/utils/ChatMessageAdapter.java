/*
 * Shows a list of Reminder2 items as RecyclerView rows styled as chat bubbles. getItemViewType
 * returns 0 for items whose isFromUser is true and 1 for all others. onCreateViewHolder inflates
 * the matching layout for that type. onBindViewHolder fills the holder's image or text view and a
 * short date-time stamp.
 */
package eu.soltavia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.text.DateFormat;
import java.util.List;

/**
 * Shows Reminder2 items as chat bubbles. isFromUser picks the bubble layout, and isImage picks
 * between an image and a text label.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.MessageViewHolder> {

    private final String logTag = "ChatMessageAdapter";
    private Context context;
    /**
     * Stored as passed, without a copy. getItemCount reports 0 when it is null.
     */
    private List<Reminder2> messages;

    public ChatMessageAdapter(Context context, List<Reminder2> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMessageAdapter.MessageViewHolder holder, int position) {
        Reminder2 message = messages.get(position);
        // Both visibilities are set on every bind because holders are reused between rows, and a
        // reused holder may still show the other kind of message.
        if (message.isImage()){
            holder.imageView.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.GONE);
            // For an image message, getImageResId is used as a drawable resource id.
            holder.imageView.setImageResource(message.getImageResId());
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(message.getText());
        }



        // A short date plus a short time in the device locale's default format, formatted anew on
        // each bind.
        holder.timeText.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(
            message.getDate()));
    }

    @Override
    public ChatMessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from the user's own messages and uses the "mine" layout. Every other
        // type uses the "other" layout.
        if (viewType == 0) {
            MessageViewHolder vh = new MessageViewHolder(
                    LayoutInflater.from(context)
                            .inflate(R.layout.item_mine_message, parent, false));
            return vh;
        }

        MessageViewHolder vh = new MessageViewHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.item_other_message, parent, false));
        return vh;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here reaches onCreateViewHolder as viewType, so 0 and 1 must match
        // the branch there.
        if (messages.get(position).isFromUser()) {
            return 0;

        }
        return 1;
    }

    /**
     * Looks up its three views once per inflated row. Both bubble layouts are expected to define
     * tv_message, tv_time and iv_image, because one holder class serves both.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder
    {
        TextView messageText;
        TextView timeText;
        ImageView imageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.tv_message);
            timeText = itemView.findViewById(R.id.tv_time);
            imageView = itemView.findViewById(R.id.iv_image);
        }

    }
}
