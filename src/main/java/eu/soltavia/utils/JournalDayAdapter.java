/*
 * Lists days, each given as an epoch-millisecond Long, as rows showing a short weekday name and
 * the day of the month. The Long is also the item id and the selection key: getItemId returns it,
 * and each holder's ItemDetails hand it to a SelectionTracker. Once setSelectionTracker has been
 * called, binding colours each row by whether its key is selected; before that, rows get text
 * only. Diffing treats two equal Longs as the same day with unchanged content.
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

import java.util.Calendar;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.ItemDetailsLookup;

public class JournalDayAdapter extends ListAdapter<Long, JournalDayAdapter.JournalDayViewHolder> {

    /**
     * Stays null until setSelectionTracker is called; binding skips selection styling while it is
     * null.
     */
    private SelectionTracker<Long> selectionTracker = null;

    public JournalDayAdapter() {
        super(new JournalDayDiffCallback());
    }

    @Override
    public JournalDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_journal_day,
                parent, false);
        return new JournalDayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(JournalDayViewHolder holder, int position) {
        final Long item = getItem(position);
        final Calendar calendar = Calendar.getInstance();
        // The Calendar uses the device's default time zone, so the same millis can fall on
        // different days in different zones.
        calendar.setTimeInMillis(item);
        // Marks the holder as non-recyclable, so RecyclerView does not reuse this holder for other
        // positions.
        holder.setIsRecyclable(false);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); DayNames turns that number
        // into the label.
        holder.dayShortName.setText(DayNames.getShortName(calendar.get(Calendar.DAY_OF_WEEK)));
        holder.dayNumber.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        if (selectionTracker != null) {
            // The row's id is the day's millis, the same value the tracker stores as the key.
            final boolean selected = selectionTracker.isSelected(getItemId(position));
            final Resources res = holder.itemView.getResources();
            // Show whether the view is selected
            holder.itemView.setBackgroundResource(selected ?
                    R.drawable.rect_findair_blue_light_8dp :
                    R.drawable.rect_findair_white_8dp);
            holder.dayShortName.setTextColor(selected ?
                    ResourcesCompat.getColor(res,R.color.findair_white, null) :
                    ResourcesCompat.getColor(res,R.color.findair_grey_light, null));
            holder.dayNumber.setTextColor(selected ?
                    ResourcesCompat.getColor(res,R.color.findair_white, null) :
                    ResourcesCompat.getColor(res,R.color.findair_black, null));
        }
    }

    @Override
    public long getItemId(int position) {
        // Auto-unboxes the day's millis. RecyclerView copies this id onto holders only when the
        // adapter has stable ids; otherwise a holder's getItemId reports NO_ID.
        return getItem(position);
    }

    public void setSelectionTracker(SelectionTracker<Long> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public static class JournalDayDiffCallback extends DiffUtil.ItemCallback<Long> {

        @Override
        public boolean areContentsTheSame(Long oldItem, Long newItem) {
            // For Long, compareTo == 0 is the same test as equals, so a matched day is never
            // rebound by the diff.
            return  oldItem.compareTo(newItem) == 0;
        }

        @Override
        public boolean areItemsTheSame(Long oldItem, Long newItem) {
            return oldItem.equals(newItem);
        }
    }

    public static class JournalDayViewHolder extends RecyclerView.ViewHolder {
        TextView dayShortName;
        TextView dayNumber;

        public JournalDayViewHolder(View itemView) {
            super(itemView);

            dayShortName = itemView.findViewById(R.id.journal_day_short_name);
            dayNumber = itemView.findViewById(R.id.journal_day_number);
        }

        /**
         * inSelectionHotspot() accepts every MotionEvent; getSelectionKey() returns the holder's item id.
         */
        public ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    // The layout position is where the row is currently drawn, which can lag
                    // behind adapter updates that have not yet been laid out.
                    return JournalDayViewHolder.this.getLayoutPosition();
                }

                @Override
                public boolean inSelectionHotspot(MotionEvent event) {
                    return true;
                }

                @Override
                public Long getSelectionKey() {
                    return JournalDayViewHolder.this.getItemId();
                }
            };
        }
    }

}
