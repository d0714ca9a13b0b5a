/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. See Realm.java.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/** The objects a query found, as they were when it ran. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    public void sort(final String field, final boolean ascending) {
        Collections.sort(this, new Comparator<E>() {
            @SuppressWarnings("unchecked")
            @Override public int compare(E lhs, E rhs) {
                Comparable<Object> a = (Comparable<Object>) Realm.get(lhs, field);
                Object b = Realm.get(rhs, field);
                int order = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
                return ascending ? order : -order;
            }
        });
    }

    public E first() {
        return get(0);
    }
}
