/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. See Realm.java.
 */
package io.realm;

import java.util.Iterator;
import java.util.List;

/** A query over the objects of one class, filtered as each condition is added. */
public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, long value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return filter(field, value);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return filter(field, value);
    }

    private RealmQuery<E> filter(String field, Object value) {
        for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
            Object stored = Realm.get(it.next(), field);
            boolean same = stored instanceof Number && value instanceof Number
                    ? ((Number) stored).longValue() == ((Number) value).longValue()
                    : value == null ? stored == null : value.equals(stored);
            if (!same) {
                it.remove();
            }
        }
        return this;
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    public RealmResults<E> findAllSorted(String field1, boolean ascending1, String field2, boolean ascending2) {
        RealmResults<E> results = findAll();
        // The sort is stable, so sorting by the second field first leaves it as the tie-breaker.
        results.sort(field2, ascending2);
        results.sort(field1, ascending1);
        return results;
    }

    public long count() {
        return objects.size();
    }
}
