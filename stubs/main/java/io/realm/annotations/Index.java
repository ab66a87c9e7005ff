// Stand-in for Realm Java's io.realm.annotations.Index (Realm's native core does not run on the JVM).
// Marks an indexed field; the in-memory stand-in has no indexes, so it changes nothing.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
}
