// Stand-in for Realm Java's io.realm.Sort (Realm's native core does not run on the JVM): the order
// RealmResults.sort(field, Sort) uses; the app sorts only highest first.
package io.realm;

public enum Sort {
    DESCENDING
}
