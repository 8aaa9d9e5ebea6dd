// Stand-in for androidx.recyclerview.selection (not served at any version): selects the items of a RecyclerView that are tapped.
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final SelectionPredicate<K> predicate;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    private SelectionTracker(Builder<K> builder) {
        recyclerView = builder.recyclerView;
        keyProvider = builder.keyProvider;
        detailsLookup = builder.detailsLookup;
        predicate = builder.predicate;

        GestureDetector taps = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        onTap(e);
                        return false;
                    }
                });
        // Watches the touches without taking them, so the items' own click handling still runs.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return selection.keys.contains(key);
    }

    /**
     * Selects key when the predicate allows it. Without multiple selection the keys selected
     * before are dropped. Observers hear of every change.
     */
    public boolean select(K key) {
        if (selection.keys.contains(key) || !predicate.canSetStateForKey(key, true)) {
            return false;
        }
        if (!predicate.canSelectMultiple()) {
            for (K previous : new ArrayList<>(selection.keys)) {
                selection.keys.remove(previous);
                notifyItemChanged(previous);
            }
        }
        selection.keys.add(key);
        notifyItemChanged(key);
        notifySelectionChanged();
        return true;
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    /**
     * A tap toggles the item under it: always within a selection hotspot, elsewhere only while
     * something is already selected.
     */
    private void onTap(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        if (details == null || details.getSelectionKey() == null) {
            return;
        }
        if (!details.inSelectionHotspot(e) && selection.keys.isEmpty()) {
            return;
        }
        K key = details.getSelectionKey();
        boolean nextState = !selection.keys.contains(key);
        if (!predicate.canSetStateAtPosition(details.getPosition(), nextState)) {
            return;
        }
        if (nextState) {
            select(key);
        } else if (predicate.canSetStateForKey(key, false)) {
            selection.keys.remove(key);
            notifyItemChanged(key);
            notifySelectionChanged();
        }
    }

    private void notifyItemChanged(K key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int position = keyProvider.getPosition(key);
        if (adapter != null && position != RecyclerView.NO_POSITION) {
            // The stub notifies without a payload; the library passes
            // SelectionTracker.SELECTION_CHANGED_MARKER so bound views can update only their
            // selection state.
            adapter.notifyItemChanged(position);
        }
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
            // Observers here hear only onSelectionChanged; the library also calls
            // onItemStateChanged for each key that changes.
            observer.onSelectionChanged();
        }
    }

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        /**
         * Stays null unless withSelectionPredicate is called, and then select throws; the library
         * defaults to a predicate that allows any selection.
         */
        private SelectionPredicate<K> predicate;

        /** The id and the storage strategy serve saving the selection, which this stand-in does not do. */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storageStrategy) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(this);
        }
    }

    public abstract static class SelectionObserver<K> {
        public void onSelectionChanged() {
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }
}
