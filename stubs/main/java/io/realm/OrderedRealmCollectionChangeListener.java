// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener (Realm's native core does
// not run on the JVM): told after a committed write transaction changed the results it listens to.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
