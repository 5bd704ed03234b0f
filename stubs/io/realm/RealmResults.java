package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * STAND-IN for Realm's RealmResults (Realm Java 1.x, not runnable here): the objects a query
 * found, in store order until sorted. It is a snapshot of the store when the query ran.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** A query over these results only. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(new ArrayList<>(objects));
    }

    /** These results in ascending order of the field; equal values keep their order. */
    public RealmResults<E> sort(final String fieldName) {
        List<E> sorted = new ArrayList<>(objects);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Comparable<Object> x = new DynamicRealmObject(a).get(fieldName);
                return x.compareTo(new DynamicRealmObject(b).get(fieldName));
            }
        });
        return new RealmResults<>(sorted);
    }

    /** The last object; throws IndexOutOfBoundsException when there is none. */
    public E last() {
        return objects.get(objects.size() - 1);
    }
}
