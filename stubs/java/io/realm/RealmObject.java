// Stand-in for realm-android (its native core does not run on the JVM): the base class of the
// app's Realm model classes.
package io.realm;

/** Base class of objects kept in a {@link Realm}. */
public abstract class RealmObject {
}
