// Stand-in for realm-android (its native core does not run on the JVM): a query over the objects
// of one class in the empty store, so it never finds any.
package io.realm;

/** Conditions on the objects of one model class. */
public class RealmQuery<E extends RealmObject> {

    RealmQuery() {
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return this;
    }

    /** The first stored object meeting every condition: always null, as nothing is stored. */
    public E findFirst() {
        return null;
    }
}
