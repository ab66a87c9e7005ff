// Stand-in for Realm Java's io.realm.RealmObject (Realm's native core does not run on the JVM): the
// base class of the app's model classes. A stored ("managed") object is the very instance that was
// handed to Realm.copyToRealm, kept in the in-memory store; its fields are read by name through
// reflection.
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object, or null while it is not stored. Not part of the model. */
    transient RealmStore realmStore;

    /**
     * Removes this object from the Realm that holds it, and from every stored list that links to it.
     * Must run inside a write transaction.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalStateException("This object is not stored in a Realm, so it cannot be deleted from one.");
        }
        store.deleteObject(this);
    }
}
