// Stand-in for realm-android (its native core does not run on the JVM): a query over the objects
// of one class in the in-memory store, matching public fields by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Conditions on the objects of one model class; all conditions must hold. */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Keeps objects whose public field {@code fieldName} equals {@code value} (null matches
     * null).
     *
     * @throws IllegalArgumentException if the class has no public String field of that name
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field;
        try {
            field = clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName
                    + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        if (Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName
                    + "' in class '" + clazz.getSimpleName() + "' is not a String field.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    /** The first stored object meeting every condition, or null. */
    public E findFirst() {
        realm.checkOpen();
        for (E object : Realm.snapshot(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private boolean matches(E object) {
        for (int i = 0; i < fields.size(); i++) {
            Object actual;
            try {
                actual = fields.get(i).get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (!Objects.equals(actual, values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
