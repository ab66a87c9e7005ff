// Stand-in for Realm Java's io.realm.annotations.PrimaryKey (Realm's native core does not run on the
// JVM). Marks the field whose value identifies a stored object: storing an object whose key is
// already stored replaces the values of that stored object.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
