// Stand-in for Realm Java's io.realm.RealmResults (Realm's native core does not run on the JVM): the
// live, read-only result list of a query. Reading it re-runs the query whenever the store changed
// since the last read, so a RealmResults kept in a field reflects later writes; iterating walks a
// snapshot taken when the iteration starts, so objects may be deleted while iterating.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<RealmStore.Condition> conditions;
    private final Field sortField;
    private final Sort sortOrder;

    private List<E> cached = Collections.emptyList();
    private long cachedVersion = -1;

    RealmResults(RealmStore store, Class<E> clazz, List<RealmStore.Condition> conditions, Field sortField, Sort sortOrder) {
        this.store = store;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    List<E> current() {
        synchronized (store) {
            if (cachedVersion != store.version) {
                cached = store.query(clazz, conditions, sortField, sortOrder);
                cachedVersion = store.version;
            }
            return cached;
        }
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(current())).iterator();
    }

    /** New live results of the same query, ordered by the field's value. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Sort order must not be null");
        }
        return new RealmResults<>(store, clazz, conditions, RealmStore.field(clazz, fieldName), sortOrder);
    }

    /** The listener is told after each committed write transaction that changed these results. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.addListener(this, listener);
    }
}
