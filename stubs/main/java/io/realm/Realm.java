// Stand-in for Realm Java's io.realm.Realm (Realm's native core does not run on the JVM): a small
// working in-memory database. Realm.init(context) starts an empty database for the process (under
// Robolectric every test is a new app process whose Application calls it); getDefaultInstance()
// opens it. Writes happen inside write transactions (one thread at a time); queries read the stored
// objects by field name through reflection; results stay live; change listeners are told after each
// commit that changed what they listen to. Nothing is written to disk, and nothing is rolled back.
package io.realm;

import android.content.Context;

public final class Realm {

    /** A block of writes run by executeTransaction inside one write transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile Realm defaultInstance;

    final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Starts this process's database, empty. */
    public static void init(Context context) {
        defaultInstance = new Realm(new RealmStore());
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        store.beginTransaction();
    }

    public void commitTransaction() {
        store.commitTransaction();
    }

    /**
     * Runs the block inside a write transaction and commits it. The app's blocks do not throw; if
     * one did, the writes it made would stay and the exception would be thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        store.beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            store.commitTransaction();
        }
    }

    /**
     * Stores the object (the same instance) and the objects in its lists. The app adds only new
     * keys with it; it stores like copyToRealmOrUpdate.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return copyToRealmOrUpdate(object);
    }

    /**
     * Stores the object and the objects in its lists; where an object with the same primary key is
     * already stored, that stored object takes over all values of the given one and is returned.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return (E) store.store(object);
    }

    /** Deletes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        store.deleteClass(clazz);
    }

    /** Deletes every stored object. */
    public void deleteAll() {
        store.deleteAll();
    }
}
