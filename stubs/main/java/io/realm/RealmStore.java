// Part of the stand-in for Realm Java (io.realm; Realm's native core does not run on the JVM): the
// in-memory database behind Realm, RealmQuery, RealmResults and RealmObject. Not a Realm class.
// One table (a list of stored objects) per model class; one write transaction at a time (the app
// writes from the main thread and from a background thread).
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    /** One condition of a query: the field holds exactly this value. */
    static final class Condition {
        final Field field;
        final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Object object) {
            return Objects.equals(read(field, object), value);
        }
    }

    private static final class Registration {
        final RealmResults<?> results;
        final OrderedRealmCollectionChangeListener<RealmResults<?>> listener;
        List<Object> state;

        Registration(RealmResults<?> results, OrderedRealmCollectionChangeListener<RealmResults<?>> listener, List<Object> state) {
            this.results = results;
            this.listener = listener;
            this.state = state;
        }
    }

    private static final OrderedCollectionChangeSet CHANGE_SET = new OrderedCollectionChangeSet() {
    };

    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    // ---- model classes, read through reflection ----

    /** The persisted fields of a model class (its own non-static fields; it extends RealmObject). */
    static Field[] fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> found = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    found.add(field);
                }
            }
            return found.toArray(new Field[0]);
        });
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transactions ----

    void beginTransaction() {
        writeLock.lock();
    }

    void commitTransaction() {
        writeLock.unlock();
        notifyListeners();
    }

    // ---- writes ----

    /**
     * Stores the object and the objects in its lists; where an object with the same primary key is
     * already stored, that stored object takes over all values of the given one and is returned.
     */
    synchronized RealmObject store(RealmObject object) {
        Class<?> clazz = object.getClass();
        RealmObject target = object;
        if (object.realmStore != this) {
            RealmObject existing = findByKey(clazz, object);
            if (existing != null) {
                target = existing;
            } else {
                object.realmStore = this;
                tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            }
        }
        for (Field field : fields(clazz)) {
            Object value = read(field, object);
            if (value instanceof RealmList) {
                @SuppressWarnings("unchecked")
                List<RealmObject> list = (List<RealmObject>) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, store(list.get(i)));
                }
            }
            if (target != object) {
                write(field, target, value);
            }
        }
        return target;
    }

    /** The stored object of the class with the object's @PrimaryKey value, or null. */
    private RealmObject findByKey(Class<?> clazz, RealmObject object) {
        for (Field key : fields(clazz)) {
            if (key.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                Object keyValue = read(key, object);
                for (RealmObject candidate : tables.getOrDefault(clazz, new ArrayList<>())) {
                    if (Objects.equals(read(key, candidate), keyValue)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the object from its table. Objects in its lists stay stored, as in Realm (the app
     * never reads them on their own).
     */
    synchronized void deleteObject(RealmObject object) {
        tables.get(object.getClass()).removeIf(candidate -> candidate == object);
        object.realmStore = null;
    }

    synchronized void deleteClass(Class<?> clazz) {
        List<RealmObject> table = tables.remove(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                object.realmStore = null;
            }
        }
    }

    synchronized void deleteAll() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                object.realmStore = null;
            }
        }
        tables.clear();
    }

    // ---- reads ----

    /** The stored objects of the class that meet every condition, in stored order or by sortField, highest first. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> query(Class<E> clazz, List<Condition> conditions, Field sortField) {
        List<E> result = new ArrayList<>();
        for (RealmObject object : tables.getOrDefault(clazz, new ArrayList<>())) {
            if (conditions.stream().allMatch(condition -> condition.matches(object))) {
                result.add((E) object);
            }
        }
        if (sortField != null) {
            Comparator<E> byField = Comparator.comparing(object -> (Comparable<Object>) read(sortField, object));
            result.sort(byField.reversed());
        }
        return result;
    }

    // ---- change listeners ----

    @SuppressWarnings("unchecked")
    synchronized void addListener(RealmResults<?> results, OrderedRealmCollectionChangeListener<? extends RealmResults<?>> listener) {
        registrations.add(new Registration(results, (OrderedRealmCollectionChangeListener<RealmResults<?>>) listener,
                fingerprint(results.current())));
    }

    /**
     * Tells each listener whose results differ from what it was last told (objects, order or field
     * values), on the committing thread. The app's one listener (on the stored recipes) is added and
     * told on the main thread.
     */
    private void notifyListeners() {
        List<Registration> changed = new ArrayList<>();
        synchronized (this) {
            for (Registration registration : registrations) {
                List<Object> now = fingerprint(registration.results.current());
                if (!now.equals(registration.state)) {
                    registration.state = now;
                    changed.add(registration);
                }
            }
        }
        for (Registration registration : changed) {
            registration.listener.onChange(registration.results, CHANGE_SET);
        }
    }

    /** The objects (model classes keep Object's identity equals) with their field values and list elements. */
    private static List<Object> fingerprint(List<? extends RealmObject> objects) {
        List<Object> print = new ArrayList<>();
        for (RealmObject object : objects) {
            print.add(object);
            for (Field field : fields(object.getClass())) {
                Object value = read(field, object);
                print.add(value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
            }
        }
        return print;
    }
}
