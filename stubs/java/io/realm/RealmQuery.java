// Stand-in for realm-android (its native core does not run on the JVM): a query over the objects
// of one class in the in-memory store.
package io.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Conditions on the objects of one model class. */
public class RealmQuery<E extends RealmObject> {
    private final List<RealmObject> objects;
    private final Map<String, String> conditions = new HashMap<>();

    RealmQuery(List<RealmObject> objects) {
        this.objects = objects;
    }

    /** Keeps the objects whose public field {@code fieldName} equals {@code value}. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.put(fieldName, value);
        return this;
    }

    /** The first stored object meeting every condition, or null. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        for (RealmObject object : objects) {
            if (matches(object)) {
                return (E) object;
            }
        }
        return null;
    }

    private boolean matches(RealmObject object) {
        try {
            for (Map.Entry<String, String> condition : conditions.entrySet()) {
                if (!Objects.equals(object.getClass().getField(condition.getKey()).get(object), condition.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
