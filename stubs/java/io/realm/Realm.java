// Stand-in for realm-android (its native core does not run on the JVM): an in-memory object
// store. Nothing in the app writes to it, so it holds no write API.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A handle on the in-memory object store. */
public class Realm {
    /** The stored objects, by model class. */
    static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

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
        return new RealmQuery<>(store.getOrDefault(clazz, new ArrayList<>()));
    }

    public void close() {
    }
}
