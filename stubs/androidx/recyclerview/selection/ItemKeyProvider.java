// Stand-in for androidx.recyclerview.selection (not served at any version): maps adapter positions to selection keys and back.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    /** The scope tells the library how keys are cached; this stand-in always asks getKey/getPosition. */
    protected ItemKeyProvider(int scope) {
    }

    /** The key of the item at position, or null when there is none. */
    public abstract K getKey(int position);

    /** The adapter position of the item with key, or RecyclerView.NO_POSITION when it is unknown. */
    public abstract int getPosition(K key);
}
