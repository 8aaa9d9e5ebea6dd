// Stand-in for androidx.recyclerview.selection (not served at any version): tells the tracker which item a touch is on.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** Details of the item under the event, or null when it is over no item. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();

        /** True where a single tap toggles the item's selection even while nothing is selected. */
        public boolean inSelectionHotspot(MotionEvent e) {
            return false;
        }
    }
}
