/*
 * Compares two EventDO lists for DiffUtil. Items are the same when their event ids match. Their
 * contents are the same when both items are non-null and user id, title, type, date and JSON are
 * all equal.
 */
package eu.soltavia.utils;

import androidx.recyclerview.widget.DiffUtil;

import com.amazonaws.models.nosql.EventDO;

import java.util.List;

public class EventDiffCallback extends DiffUtil.Callback {

    List<EventDO> oldItems;
    List<EventDO> newItems;

    public EventDiffCallback(List<EventDO> oldItems, List<EventDO> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean areContentsTheSame(int newItemPosition, int oldItemPosition) {
        EventDO newItem = newItems.get(newItemPosition);
        EventDO oldItem = oldItems.get(oldItemPosition);
        // A null item on either side counts as changed; otherwise all five fields must be equal by
        // equals.
        return (newItem != null && oldItem != null &&
                newItem.getUserId().equals(oldItem.getUserId()) &&
                newItem.getTitle().equals(oldItem.getTitle())  &&
                newItem.getType().equals(oldItem.getType()) &&
                newItem.getDate().equals(oldItem.getDate()) &&
                newItem.getJson().equals(oldItem.getJson()));
    }

    @Override
    public boolean areItemsTheSame(int newItemPosition, int oldItemPosition) {
        return oldItems.get(oldItemPosition).getEventId().equals(newItems.get(newItemPosition).getEventId());
    }

    @Override
    public int getNewListSize() {
        return oldItems.size();
    }

    @Override
    public int getOldListSize() {
        return newItems.size();
    }
}
