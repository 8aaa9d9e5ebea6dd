// Stand-in for Realm Java's query: conditions on the objects' fields, AND within a group, OR between its parts.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    // Open groups, innermost last; each group is a list of alternatives (or), each a list of conditions (and).
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() > value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() >= value);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() < value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, v -> v != null && ((Number) v).doubleValue() <= value);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        List<List<Predicate<Object>>> group = groups.pop();
        current().add(object -> matches(group, object));
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sorts.add(RealmResults.order(Realm.field(clazz, fieldName), sortOrder));
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // Matching objects are copied into a fixed list when this method runs, so later writes
        // never change the returned results, unlike Realm, whose results on a looper thread keep
        // updating as the stored data changes.
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        List<E> found = new ArrayList<>();
        for (Object object : realm.snapshot(clazz)) {
            if (matches(groups.peek(), object)) {
                found.add((E) object);
            }
        }
        for (Comparator<Object> order : sorts) {
            found.sort(order);
        }
        return new RealmResults<>(realm, clazz, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field field = Realm.field(clazz, fieldName);
        current().add(object -> test.test(Realm.get(field, object)));
        return this;
    }

    private List<Predicate<Object>> current() {
        List<List<Predicate<Object>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object object) {
        for (List<Predicate<Object>> conditions : group) {
            if (conditions.stream().allMatch(condition -> condition.test(object))) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameNumber(Object fieldValue, Number value) {
        if (fieldValue == null || value == null) {
            return fieldValue == value;
        }
        if (fieldValue instanceof Double || fieldValue instanceof Float || value instanceof Double) {
            return ((Number) fieldValue).doubleValue() == value.doubleValue();
        }
        return ((Number) fieldValue).longValue() == value.longValue();
    }
}
