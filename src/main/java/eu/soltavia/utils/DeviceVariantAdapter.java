/*
 * Renders ReminderSchedule items as rows with two Glide-loaded images, three texts and a text
 * color. A tap hands the row's item to the listener passed in at construction. ListAdapter diffs
 * submitted lists with the callback at the end, so a row is rebound only when its compared fields
 * differ.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import eu.soltavia.R;

public class DeviceVariantAdapter extends ListAdapter<ReminderSchedule, DeviceVariantAdapter.DeviceVariantViewHolder> {

    /**
     * Receives the ReminderSchedule bound to the row the user tapped.
     */
    public interface OnVariantClickListener {
        void onVariantClick(ReminderSchedule selectedVariant);
    }

    private final OnVariantClickListener listener;

    public DeviceVariantAdapter(OnVariantClickListener listener) {
        super(new DeviceVariantDiffCallback());
        this.listener = listener;
    }

    /**
     * The clicked view is ignored and only the item reaches the listener, which must not be null.
     */
    private void onItemClick(ReminderSchedule variant, View v) {
        listener.onVariantClick(variant);
    }

    @Override
    public DeviceVariantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_variant, parent, false);
        return new DeviceVariantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceVariantViewHolder holder, int position) {
        ReminderSchedule deviceVariant = getItem(position);
        
        // Glide gets whatever endMinute() returns as the load source for the large image, and the
        // next call gets pauseMinutes() as the source for the icon.
        Glide.with(holder.itemView.getContext())
            .load(deviceVariant.endMinute())
            .into(holder.variantImage);
        
        Glide.with(holder.itemView.getContext())
                .load(deviceVariant.pauseMinutes())
            .into(holder.variantIcon);
        
        holder.deviceTypeName.setText(deviceVariant.startHour());
        holder.intendedUseText.setText(deviceVariant.startMinute());
        holder.variantName.setText(deviceVariant.endHour());
        // repeatCount() goes to ResourcesCompat.getColor, so it must hold a color resource ID. The
        // null theme resolves the color without theme attributes.
        holder.variantName.setTextColor(ResourcesCompat.getColor(holder.itemView.getResources(), deviceVariant.repeatCount(), null));
        
        // Set again on every bind, so a recycled row always reports the item it currently shows.
        holder.itemView.setOnClickListener(v -> onItemClick(deviceVariant, v));
    }

    public static class DeviceVariantViewHolder extends RecyclerView.ViewHolder {
        ImageView variantImage;
        ImageView variantIcon;
        TextView deviceTypeName;
        TextView variantName;
        TextView intendedUseText;

        /**
         * Looks up the five child views once per holder, and an ID missing from
         * item_device_variant leaves its field null.
         */
        public DeviceVariantViewHolder(View itemView) {
            super(itemView);
            variantImage = itemView.findViewById(R.id.device_variant_image);
            variantIcon = itemView.findViewById(R.id.device_variant_icon);
            deviceTypeName = itemView.findViewById(R.id.device_type_name);
            variantName = itemView.findViewById(R.id.device_variant_name);
            intendedUseText = itemView.findViewById(R.id.intended_use_text);
        }
    }

    /**
     * Both checks compare with ==. The first uses start hour, start minute, end hour, end minute,
     * pause minutes and repeat count; the second uses only the start and end pickers.
     */
    private static class DeviceVariantDiffCallback extends DiffUtil.ItemCallback<ReminderSchedule> {
        /**
         * A false result makes ListAdapter call onBindViewHolder again for that position.
         */
        @Override
        public boolean areContentsTheSame(ReminderSchedule oldItem, ReminderSchedule newItem) {
            return oldItem.startHour() == newItem.startHour() && 
                   oldItem.startMinute() == newItem.startMinute() &&
                   oldItem.repeatCount() == newItem.repeatCount() &&
                   oldItem.endHour() == newItem.endHour() &&
                   oldItem.endMinute() == newItem.endMinute() &&
                   oldItem.pauseMinutes() == newItem.pauseMinutes();
        }

        @Override
        public boolean areItemsTheSame(ReminderSchedule oldItem, ReminderSchedule newItem) {
            // If the pickers are object references, == matches only the very same instance and not
            // an equal copy.
            return oldItem.startPicker() == newItem.startPicker() &&
                   oldItem.endPicker() == newItem.endPicker();
        }
    }
}
