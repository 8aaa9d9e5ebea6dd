// Stand-in for Realm Java's query results: a read-only list of the stored objects that matched.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only the list captured when the query ran, unlike Realm, whose results on a looper thread
 * update live after later writes.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<?> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<?> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    public E first() {
        return objects.get(0);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(objects);
        sorted.sort(order(Realm.field(clazz, fieldName), sortOrder));
        return new RealmResults<>(realm, clazz, sorted);
    }

    public boolean deleteAllFromRealm() {
        realm.delete(objects);
        boolean deleted = !objects.isEmpty();
        objects.clear();
        return deleted;
    }

    // Realm orders null before every value.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> Comparator<T> order(Field field, Sort sortOrder) {
        Comparator<T> ascending = (a, b) -> {
            Comparable x = (Comparable) Realm.get(field, a);
            Comparable y = (Comparable) Realm.get(field, b);
            if (x == null || y == null) {
                return x == y ? 0 : x == null ? -1 : 1;
            }
            return x.compareTo(y);
        };
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }
}
