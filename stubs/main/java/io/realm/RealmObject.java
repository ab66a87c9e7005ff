// Stand-in for Realm Java's io.realm.RealmObject (Realm's native core does not run on the JVM): the
// base class of the app's model classes. A stored ("managed") object is the very instance that was
// handed to Realm.copyToRealm, kept in the in-memory store; its fields are read by name through
// reflection.
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object, or null while it is not stored. Not part of the model. */
    transient RealmStore realmStore;

    /** Removes this stored object from the Realm that holds it. Must run inside a write transaction. */
    public final void deleteFromRealm() {
        realmStore.deleteObject(this);
    }
}
