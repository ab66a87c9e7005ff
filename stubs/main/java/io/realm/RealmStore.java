// Part of the stand-in for Realm Java (io.realm; Realm's native core does not run on the JVM): the
// in-memory database behind Realm, RealmQuery, RealmResults and RealmObject. Not a Realm class.
// One table (a list of stored objects) per model class; one write transaction at a time; a
// cancelled transaction puts back the stored objects and their field values as they were at its
// start.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

    /** Compares by identity, so that a listener sees a stored object replaced by another. */
    private static final class Ref {
        final Object object;

        Ref(Object object) {
            this.object = object;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Ref && ((Ref) other).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }

    private static final class Registration {
        final RealmResults<?> results;
        final OrderedRealmCollectionChangeListener<RealmResults<?>> listener;
        final Looper looper;
        List<Object> state;

        Registration(RealmResults<?> results, OrderedRealmCollectionChangeListener<RealmResults<?>> listener, Looper looper, List<Object> state) {
            this.results = results;
            this.listener = listener;
            this.looper = looper;
            this.state = state;
        }
    }

    /** What the store held when a write transaction began. */
    private final class Backup {
        final Map<Class<?>, List<RealmObject>> tableCopies = new LinkedHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();

        Backup() {
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                tableCopies.put(table.getKey(), new ArrayList<>(table.getValue()));
                Field[] fields = fields(table.getKey());
                for (RealmObject object : table.getValue()) {
                    Object[] saved = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Object value = read(fields[i], object);
                        saved[i] = value instanceof List ? new SavedList((List<?>) value) : value;
                    }
                    values.put(object, saved);
                }
            }
        }

        @SuppressWarnings("unchecked")
        void restore() {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    if (!values.containsKey(object)) {
                        object.realmStore = null;
                    }
                }
            }
            tables.clear();
            tables.putAll(tableCopies);
            for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
                RealmObject object = entry.getKey();
                object.realmStore = RealmStore.this;
                Field[] fields = fields(object.getClass());
                Object[] saved = entry.getValue();
                for (int i = 0; i < fields.length; i++) {
                    Object value = saved[i];
                    if (value instanceof SavedList) {
                        SavedList savedList = (SavedList) value;
                        List<Object> list = (List<Object>) savedList.list;
                        list.clear();
                        list.addAll(savedList.elements);
                        value = list;
                    }
                    write(fields[i], object, value);
                }
            }
        }
    }

    private static final class SavedList {
        final List<?> list;
        final List<Object> elements;

        SavedList(List<?> list) {
            this.list = list;
            this.elements = new ArrayList<Object>(list);
        }
    }

    private static final OrderedCollectionChangeSet CHANGE_SET = new OrderedCollectionChangeSet() {
    };

    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Field[]> PRIMARY_KEYS = new ConcurrentHashMap<>();

    /** Raised on every change, so that live results know to run their query again. */
    long version;

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private Backup backup;

    // ---- model classes, read through reflection ----

    /** The persisted fields of a model class: its own and its superclasses' up to RealmObject. */
    static Field[] fields(Class<?> clazz) {
        Field[] fields = FIELDS.get(clazz);
        if (fields == null) {
            List<Field> found = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    found.add(field);
                }
            }
            fields = found.toArray(new Field[0]);
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    /** The @PrimaryKey field of the class, or null when it has none. */
    static Field primaryKey(Class<?> clazz) {
        Field[] key = PRIMARY_KEYS.get(clazz);
        if (key == null) {
            key = new Field[1];
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    key[0] = field;
                    break;
                }
            }
            PRIMARY_KEYS.put(clazz, key);
        }
        return key[0];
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    // ---- transactions ----

    void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            backup = new Backup();
            version++;
        }
    }

    void commitTransaction() {
        checkInTransaction();
        synchronized (this) {
            backup = null;
            version++;
        }
        writeLock.unlock();
        notifyListeners();
    }

    void cancelTransaction() {
        checkInTransaction();
        synchronized (this) {
            backup.restore();
            backup = null;
            version++;
        }
        writeLock.unlock();
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- writes ----

    <E extends RealmObject> E copyToRealm(E object, boolean update) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkInTransaction();
        synchronized (this) {
            @SuppressWarnings("unchecked")
            E stored = (E) store(object, update, new IdentityHashMap<RealmObject, RealmObject>());
            version++;
            return stored;
        }
    }

    /** Stores the object and, in turn, the objects it links to; returns the stored object. */
    @SuppressWarnings("unchecked")
    private RealmObject store(RealmObject object, boolean update, Map<RealmObject, RealmObject> done) {
        RealmObject known = done.get(object);
        if (known != null) {
            return known;
        }
        if (object.realmStore != null && object.realmStore != this) {
            throw new IllegalArgumentException("The object belongs to another Realm.");
        }
        Class<?> clazz = object.getClass();
        RealmObject target = object;
        if (object.realmStore != this) {
            Field key = primaryKey(clazz);
            if (key != null) {
                Object keyValue = read(key, object);
                RealmObject existing = findByKey(clazz, key, keyValue);
                if (existing != null) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: '" + keyValue + "' in " + clazz.getSimpleName());
                    }
                    target = existing;
                }
            }
            if (target == object) {
                object.realmStore = this;
                table(clazz).add(object);
            }
        }
        done.put(object, target);
        for (Field field : fields(clazz)) {
            Object value = read(field, object);
            Object stored = value;
            if (value instanceof RealmObject) {
                stored = store((RealmObject) value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                RealmList<Object> storedList = target == object ? list : new RealmList<>();
                for (int i = 0; i < list.size(); i++) {
                    Object element = list.get(i);
                    Object storedElement = element instanceof RealmObject ? store((RealmObject) element, update, done) : element;
                    if (storedList == list) {
                        if (storedElement != element) {
                            list.set(i, storedElement);
                        }
                    } else {
                        storedList.add(storedElement);
                    }
                }
                stored = storedList;
            }
            if (target != object || stored != value) {
                write(field, target, stored);
            }
        }
        return target;
    }

    private RealmObject findByKey(Class<?> clazz, Field key, Object keyValue) {
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject candidate : table) {
                if (Objects.equals(read(key, candidate), keyValue)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    void deleteObject(RealmObject object) {
        checkInTransaction();
        synchronized (this) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == object) {
                        table.remove(i);
                        break;
                    }
                }
            }
            object.realmStore = null;
            Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
            gone.add(object);
            unlink(gone);
            version++;
        }
    }

    void deleteClass(Class<?> clazz) {
        checkInTransaction();
        synchronized (this) {
            List<RealmObject> table = tables.remove(clazz);
            if (table != null) {
                Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
                for (RealmObject object : table) {
                    object.realmStore = null;
                    gone.add(object);
                }
                unlink(gone);
            }
            version++;
        }
    }

    void deleteAll() {
        checkInTransaction();
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject object : table) {
                    object.realmStore = null;
                }
            }
            tables.clear();
            version++;
        }
    }

    /** Removes links from stored objects to deleted ones, as Realm does. */
    private void unlink(Set<RealmObject> gone) {
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            Field[] fields = fields(table.getKey());
            for (RealmObject object : table.getValue()) {
                for (Field field : fields) {
                    Object value = read(field, object);
                    if (value instanceof RealmObject && gone.contains(value)) {
                        write(field, object, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    }
                }
            }
        }
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> query(Class<E> clazz, List<Condition> conditions, Field sortField, Sort sortOrder) {
        List<E> result = new ArrayList<>();
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                boolean matches = true;
                for (Condition condition : conditions) {
                    if (!condition.matches(object)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    result.add((E) object);
                }
            }
        }
        if (sortField != null) {
            Comparator<E> byField = (a, b) -> {
                Comparable<Object> first = (Comparable<Object>) read(sortField, a);
                Object second = read(sortField, b);
                if (first == null || second == null) {
                    return first == null ? (second == null ? 0 : -1) : 1;
                }
                return first.compareTo(second);
            };
            result.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        }
        return result;
    }

    // ---- change listeners ----

    @SuppressWarnings("unchecked")
    void addListener(RealmResults<?> results, OrderedRealmCollectionChangeListener<? extends RealmResults<?>> listener) {
        synchronized (this) {
            registrations.add(new Registration(results, (OrderedRealmCollectionChangeListener<RealmResults<?>>) listener,
                    Looper.myLooper(), fingerprint(results.current())));
        }
    }

    /**
     * Tells each listener whose results differ from what it was last told (objects, order or field
     * values). A listener added on a thread with a looper is told on that looper when another thread
     * committed; otherwise it is told at once, on the committing thread.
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
            Runnable tell = () -> registration.listener.onChange(registration.results, CHANGE_SET);
            if (registration.looper == null || registration.looper == Looper.myLooper()) {
                tell.run();
            } else {
                new Handler(registration.looper).post(tell);
            }
        }
    }

    private static List<Object> fingerprint(List<? extends RealmObject> objects) {
        List<Object> print = new ArrayList<>();
        for (RealmObject object : objects) {
            print.add(new Ref(object));
            for (Field field : fields(object.getClass())) {
                Object value = read(field, object);
                if (value instanceof RealmObject) {
                    print.add(new Ref(value));
                } else if (value instanceof List) {
                    List<Object> elements = new ArrayList<>();
                    for (Object element : (List<?>) value) {
                        elements.add(element instanceof RealmObject ? new Ref(element) : element);
                    }
                    print.add(elements);
                } else {
                    print.add(value);
                }
            }
        }
        return print;
    }
}
