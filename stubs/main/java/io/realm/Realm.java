// Stand-in for Realm Java's io.realm.Realm (Realm's native core does not run on the JVM): a small
// working in-memory database. Realm.init(context) starts an empty database for the process (under
// Robolectric every test is a new app process whose Application calls it); getDefaultInstance()
// opens it. Writes happen inside write transactions (one thread at a time); queries read the stored
// objects by field name through reflection; results stay live; change listeners are told after each
// commit that changed what they listen to. Nothing is written to disk.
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
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("A non-null Context must be provided");
        }
        defaultInstance = new Realm(new RealmStore());
    }

    public static Realm getDefaultInstance() {
        Realm realm = defaultInstance;
        if (realm == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return realm;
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
     * Runs the block inside a write transaction and commits it. When the block throws, the
     * transaction is cancelled (the stored objects and their values go back to how they were) and the
     * exception is thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancelTransaction();
            throw RealmStore.<RuntimeException>rethrow(e);
        }
        store.commitTransaction();
    }

    /**
     * Stores the object (the same instance) and the objects it links to. Throws when an object with
     * the same primary key is already stored.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return store.copyToRealm(object, false);
    }

    /**
     * Stores the object and the objects it links to; where an object with the same primary key is
     * already stored, that stored object takes over all values of the given one and is returned.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyToRealm(object, true);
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
