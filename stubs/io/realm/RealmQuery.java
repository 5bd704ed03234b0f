/*
 * Records each condition together with whether or() came just before it. findAll then reads each
 * object's fields by reflection and folds the tests strictly from left to right.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Realm's RealmQuery (Realm Java 1.x, not runnable here): filters the objects it was
 * made on. Conditions join with "and" unless or() stands between them, read from left to right.
 */
public class RealmQuery<E extends RealmObject> {

    private static final int EQUAL = 0, NOT_EQUAL = 1, LESS_OR_EQUAL = 2;

    private final List<E> objects;
    private final List<Object[]> conditions = new ArrayList<>();
    private boolean or;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    private RealmQuery<E> add(String fieldName, int test, Object value) {
        conditions.add(new Object[]{fieldName, test, value, or});
        or = false;
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, EQUAL, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return add(fieldName, EQUAL, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, NOT_EQUAL, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return add(fieldName, NOT_EQUAL, value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) {
        return add(fieldName, LESS_OR_EQUAL, value);
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    private boolean matches(E object) {
        boolean result = true;
        for (Object[] condition : conditions) {
            Object field = new DynamicRealmObject(object).get((String) condition[0]);
            boolean test;
            switch ((Integer) condition[1]) {
                case EQUAL:
                    // A null value throws NullPointerException here, while Realm matches fields
                    // that hold null.
                    test = condition[2].equals(field);
                    break;
                case NOT_EQUAL:
                    test = !condition[2].equals(field);
                    break;
                default:
                    test = ((Number) field).floatValue() <= (Float) condition[2];
            }
            result = (Boolean) condition[3] ? result || test : result && test;
        }
        return result;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : objects) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    /** The first object found, or null. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
