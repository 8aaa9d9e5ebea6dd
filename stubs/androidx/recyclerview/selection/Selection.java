// Stand-in for androidx.recyclerview.selection (not served at any version): the selected keys in the order they were selected.
package androidx.recyclerview.selection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class Selection<K> implements Iterable<K> {
    final Set<K> keys = new LinkedHashSet<>();

    Selection() {
    }

    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
