package io.realm;

import java.lang.reflect.Field;

/**
 * STAND-IN for Realm's DynamicRealmObject (Realm Java 1.x, not runnable here): reads a stored
 * object's field by its name, as queries, sorts and the chart's Realm data set do.
 */
public class DynamicRealmObject {

    private final RealmObject object;

    public DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return (E) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass(), e);
        }
    }

    public float getFloat(String fieldName) {
        return this.<Float>get(fieldName);
    }
}
