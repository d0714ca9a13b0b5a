/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. See Realm.java.
 */
package io.realm;

/** Base class of the models Realm stores. */
public abstract class RealmObject {
}
