// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm's native core does not run on the
// JVM). Marks the field whose value identifies a stored object: copyToRealmOrUpdate replaces the
// values of the stored object with the same key, and copyToRealm refuses a key that is already stored.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
