// Stand-in for realm-android (its native core does not run on the JVM): an empty object store.
// No file is written and no write API exists, since the app only reads; so every query finds
// nothing.
package io.realm;

import android.content.Context;

/** A handle on the (empty) object store. */
public class Realm {

    private Realm() {
    }

    /** The app calls this in Application.onCreate; there is nothing to set up. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    /** Starts a query over the stored objects of {@code clazz}. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>();
    }

    public void close() {
    }
}
