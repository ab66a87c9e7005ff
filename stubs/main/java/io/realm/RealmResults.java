// Stand-in for Realm Java's io.realm.RealmResults (Realm's native core does not run on the JVM): the
// live, read-only result list of a query. Every read runs the query again, so a RealmResults kept in
// a field reflects later writes; iterating walks the result of one run, so objects may be deleted
// while iterating.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<RealmStore.Condition> conditions;
    private final Field sortField;

    RealmResults(RealmStore store, Class<E> clazz, List<RealmStore.Condition> conditions, Field sortField) {
        this.store = store;
        this.clazz = clazz;
        this.conditions = conditions;
        this.sortField = sortField;
    }

    List<E> current() {
        return store.query(clazz, conditions, sortField);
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
        return current().iterator();
    }

    /** New live results of the same query, ordered by the field's value, highest first (the app's only order). */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, clazz, conditions, RealmStore.field(clazz, fieldName));
    }

    /** The listener is told after each committed write transaction that changed these results. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        store.addListener(this, listener);
    }
}
