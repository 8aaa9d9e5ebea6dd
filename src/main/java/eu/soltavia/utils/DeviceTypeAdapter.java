/*
 * Shows InhalerEntry items as RecyclerView rows, each with an image and a label taken from the
 * entry, and forwards row taps to a listener given at construction. ListAdapter diffs new lists
 * with DeviceTypeDiff. DeviceTypeDiff treats entries with the same inhaler type as one item and
 * rebinds the row when position or quantity differ.
 */
package eu.soltavia.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import eu.soltavia.R;

public class DeviceTypeAdapter extends ListAdapter<InhalerEntry, DeviceTypeAdapter.DeviceTypeViewHolder> {

    private final DeviceTypeClickListener listener;

    public interface DeviceTypeClickListener {
        void onClick(InhalerEntry element);
    }

    public DeviceTypeAdapter(DeviceTypeClickListener listener) {
        super(new DeviceTypeDiff());
        this.listener = listener;
    }

    private void onItemClick(InhalerEntry element,
                             View view) {
        listener.onClick(element);
    }

    @Override
    public DeviceTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_type, parent, false);
        return new DeviceTypeViewHolder(root);
    }

    @Override
    public void onBindViewHolder(DeviceTypeViewHolder holder, int position) {
        final InhalerEntry element = getItem(position);
        // Glide loads the image from whatever getQuantity returns, and getPosition supplies the
        // label text.
        com.bumptech.glide.Glide.with(holder.itemView.getContext()).load(element.getQuantity()).into(holder.icon);
        holder.nameView.setText(element.getPosition());
        // A new click listener is set on every bind, so a recycled row reports the element it
        // shows now, not one bound earlier.
        holder.itemView.setOnClickListener(view -> this.onItemClick(element, view));
    }

    private static class DeviceTypeDiff extends DiffUtil.ItemCallback<InhalerEntry> {

        @Override
        public boolean areContentsTheSame(InhalerEntry oldItem, InhalerEntry newItem) {
            // DiffUtil calls this only after areItemsTheSame is true; false makes the row rebind.
            return oldItem.getPosition() == newItem.getPosition() &&
                    oldItem.getQuantity() == newItem.getQuantity();
        }

        @Override
        public boolean areItemsTheSame(InhalerEntry oldItem, InhalerEntry newItem) {
            // An entry's identity is its inhaler type alone, so two entries of one type in a list
            // are treated as the same item.
            return oldItem.getInhalerType() == newItem.getInhalerType();
        }
    }

    public static class DeviceTypeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once in the constructor, so binding does not repeat findViewById for each row.
         */
        ImageView icon;
        TextView nameView;

        public DeviceTypeViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.device_type_image);
            this.nameView = itemView.findViewById(R.id.device_type_name);
        }

    }

}
