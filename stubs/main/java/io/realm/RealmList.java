// Stand-in for Realm Java's io.realm.RealmList (Realm's native core does not run on the JVM): the
// list type of a model's to-many field. Here it is a plain list; objects in it are stored with their
// owner.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
