/*
 * Shows a list of Long values as selectable rows, where each value is both the row text and the
 * row's ID, so a SelectionTracker keyed by Long works on the values directly. The host supplies
 * the tracker and a list of unavailable values, and binding picks the background and text color
 * from both. Each view holder also supplies the ItemDetails that a selection lookup needs.
 */
package eu.soltavia.utils;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import eu.soltavia.R;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.ItemDetailsLookup;

public class ContainerSizeAdapter extends ListAdapter<Long, ContainerSizeAdapter.ContainerSizeViewHolder> {

    /**
     * Null until setSelectionTracker is called. While it is null, binding sets only the text and
     * leaves background and color as they were.
     */
    private SelectionTracker<Long> selectionTracker = null;
    /**
     * Must not be null once a tracker is set, because binding calls isEmpty on it.
     */
    private List<Long> unavailableIds = new ArrayList<>();

    public ContainerSizeAdapter() {
        super(new ContainerSizeDiffCallback());
    }


    public List<Long> getUnavailableIds() {
        return unavailableIds;
    }

    @Override
    public ContainerSizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_container_size, parent, false);
        return new ContainerSizeViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The value is its own ID: a row showing 250 has ID 250, and two equal values in one list
        // would share an ID.
        return getItem(position);
    }

    @Override
    public void onBindViewHolder(ContainerSizeViewHolder holder, int position) {
        Long item = getItem(position);
        holder.sizeText.setText(String.valueOf(item.longValue()));
        if (selectionTracker != null) {
            boolean isSelected = selectionTracker.isSelected(getItemId(position));
            Resources resources = holder.itemView.getResources();
            // An unavailable value always gets the unavailable background, selected or not, while
            // the text color below still follows selection.
            if (unavailableIds.isEmpty() || !unavailableIds.contains(item)) {
                holder.sizeText.setBackgroundResource(isSelected
                        ? R.drawable.rect_findair_blue_light_8dp
                        : R.drawable.rect_findair_grey_background_8dp);
            } else {
                holder.sizeText.setBackgroundResource(R.drawable.rect_findair_grey_background_8dp_unavailable);
            }
            holder.sizeText.setTextColor(isSelected
                    ? ResourcesCompat.getColor(resources, R.color.findair_white, null)
                    : ResourcesCompat.getColor(resources, R.color.findair_blue_light, null));
        }
    }

    public static class ContainerSizeViewHolder extends RecyclerView.ViewHolder {

        TextView sizeText;

        public ContainerSizeViewHolder(View itemView) {
            super(itemView);
            // The inflated layout root must itself be a TextView, or this cast throws.
            sizeText = (TextView) itemView;
        }

        public ItemDetailsLookup.ItemDetails<Long> createItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    return ContainerSizeViewHolder.this.getLayoutPosition();
                }

                @Override
                public boolean inSelectionHotspot(MotionEvent e) {
                    // Any touch on the row lies in the hotspot, so a tap can select the row even
                    // outside selection mode.
                    return true;
                }

                @Override
                public Long getSelectionKey() {
                    // RecyclerView fills the holder's item ID from getItemId above only when the
                    // adapter reports stable IDs.
                    return ContainerSizeViewHolder.this.getItemId();
                }
            };
        }
    }

    public void setSelectionTracker(SelectionTracker<Long> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public void setUnavailableIds(List<Long> unavailableIds) {
        // Keeps the given reference and requests no rebind, so visible rows keep their look until
        // they are bound again.
        this.unavailableIds = unavailableIds;
    }

    public static class ContainerSizeDiffCallback extends DiffUtil.ItemCallback<Long> {
        @Override
        public boolean areContentsTheSame(Long oldItem, Long newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(Long oldItem, Long newItem) {
            return oldItem.equals(newItem);
        }
    }
}
