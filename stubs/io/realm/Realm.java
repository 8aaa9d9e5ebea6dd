// Stand-in for Realm Java: an in-memory object store, one per configuration name, shared by the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Realm implements Closeable {
    private static final Map<String, Map<Class<?>, List<Object>>> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    // The objects of each class in insertion order; the map is also the lock for every read and write.
    final Map<Class<?>, List<Object>> tables;
    private boolean inTransaction;

    private Realm(Map<Class<?>, List<Object>> tables) {
        this.tables = tables;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        // nothing to load or open: the store lives in memory
    }

    /**
     * Each call wraps the store for that file name in a new handle, and the data lasts only as
     * long as the process; Realm Java returns a reference-counted instance cached per thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(STORES.computeIfAbsent(configuration.getRealmFileName(), name -> new HashMap<>()));
    }

    /**
     * The flag belongs to this handle only, so other handles on the same store can write at once,
     * whereas Realm Java makes a second writer wait for the write lock.
     */
    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    // Writes reach the store at once, so ending a transaction early (close, exception) keeps them.
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            inTransaction = false;
        }
    }

    public void refresh() {
        // every instance of a name reads the same store, so there is no older version to move on from
    }

    /**
     * The handle stays usable after closing, whereas Realm Java throws on any use of a closed
     * instance.
     */
    public void close() {
        inTransaction = false;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        synchronized (tables) {
            return store(object, new IdentityHashMap<>());
        }
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (tables) {
            return detach(object, Integer.MAX_VALUE, new IdentityHashMap<>());
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        return copyFromRealm(objects, Integer.MAX_VALUE);
    }

    /**
     * A negative maxDepth yields nulls, and objects never stored are copied too; Realm Java throws
     * IllegalArgumentException in both cases.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects, int maxDepth) {
        List<E> copies = new ArrayList<>();
        synchronized (tables) {
            Map<Object, Object> done = new IdentityHashMap<>();
            for (E object : objects) {
                copies.add(detach(object, maxDepth, done));
            }
        }
        return copies;
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (tables) {
            tables.clear();
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    List<Object> snapshot(Class<?> clazz) {
        synchronized (tables) {
            return new ArrayList<>(tables.getOrDefault(clazz, Collections.emptyList()));
        }
    }

    void delete(List<?> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        synchronized (tables) {
            for (List<Object> table : tables.values()) {
                table.removeIf(gone::contains);
            }
        }
    }

    // Stores a copy of the object (or updates the stored one with the same @PrimaryKey) and returns the stored one.
    @SuppressWarnings("unchecked")
    private <E> E store(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        List<Object> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        Object stored = null;
        for (Object candidate : table) {
            if (candidate == object) {
                stored = candidate;
            }
        }
        Field key = primaryKey(object.getClass());
        if (stored == null && key != null) {
            Object id = get(key, object);
            for (Object candidate : table) {
                if (Objects.equals(get(key, candidate), id)) {
                    stored = candidate;
                }
            }
        }
        if (stored == null) {
            stored = newInstance(object.getClass());
            table.add(stored);
        }
        done.put(object, stored);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (stored == object && value instanceof RealmList) {
                // a stored object keeps its own list; elements added to it unmanaged are stored now
                ((RealmList<Object>) value).replaceAll(element -> convert(element, v -> store(v, done)));
            } else {
                set(field, stored, convert(value, v -> store(v, done)));
            }
        }
        return (E) stored;
    }

    @SuppressWarnings("unchecked")
    private <E> E detach(E object, int depth, Map<Object, Object> done) {
        if (object == null || depth < 0) {
            return null;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        Object copy = newInstance(object.getClass());
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            set(field, copy, convert(get(field, object), value -> detach(value, depth - 1, done)));
        }
        return (E) copy;
    }

    private interface Mapper {
        Object map(Object value);
    }

    private static Object convert(Object value, Mapper mapper) {
        if (value instanceof RealmModel) {
            return mapper.map(value);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(convert(element, mapper));
            }
            return list;
        }
        return value;
    }

    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
            }
            return result;
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No public no-argument constructor in " + clazz.getName(), e);
        }
    }
}
