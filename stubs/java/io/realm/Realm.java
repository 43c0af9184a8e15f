// Stand-in for realm-android (its native core does not run on the JVM): an in-memory store of
// objects per model class, shared by all instances in the process. No file is written and no
// write API exists, since the app only reads.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A handle on the process's in-memory object store. */
public class Realm {

    /** Objects of each model class, in the order they were stored. */
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static Context applicationContext;

    private boolean closed;

    private Realm() {
    }

    /** Must be called (the app does so in Application.onCreate) before getDefaultInstance. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context appContext = context.getApplicationContext();
        applicationContext = appContext != null ? appContext : context;
    }

    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException(
                    "Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /** Starts a query over the stored objects of {@code clazz}. */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    /** A copy of the objects stored for {@code clazz}, so a query never sees later changes. */
    static <E extends RealmObject> List<E> snapshot(Class<E> clazz) {
        synchronized (Realm.class) {
            List<E> copy = new ArrayList<>();
            List<RealmObject> objects = STORE.get(clazz);
            if (objects != null) {
                for (RealmObject object : objects) {
                    copy.add(clazz.cast(object));
                }
            }
            return copy;
        }
    }
}
