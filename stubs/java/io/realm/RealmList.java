/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. See Realm.java.
 */
package io.realm;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model's list of links to stored objects. Copy-on-write, so the main thread can read it while a
 * writer on another thread changes it.
 */
public class RealmList<E extends RealmObject> extends CopyOnWriteArrayList<E> {

    public E first() {
        return get(0);
    }
}
