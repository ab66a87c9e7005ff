// Stand-in for Realm Java's io.realm.RealmQuery (Realm's native core does not run on the JVM): a
// query over the stored objects of one class, with the conditions the app uses.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public final class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<RealmStore.Condition> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /** Keeps the objects whose field holds exactly this value (case-sensitive). */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new RealmStore.Condition(RealmStore.field(clazz, fieldName), value));
        return this;
    }

    /** The live results of the query, in stored order. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, new ArrayList<>(conditions), null);
    }

    /** The first matching object, or null. */
    public E findFirst() {
        List<E> matches = store.query(clazz, conditions, null);
        return matches.isEmpty() ? null : matches.get(0);
    }
}
