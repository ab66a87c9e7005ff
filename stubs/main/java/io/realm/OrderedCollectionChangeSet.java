// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet (Realm's native core does not run on
// the JVM): the change description handed to an OrderedRealmCollectionChangeListener. The app reads
// none of its members, so the stand-in offers none.
package io.realm;

public interface OrderedCollectionChangeSet {
}
