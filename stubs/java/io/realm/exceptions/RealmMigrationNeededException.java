/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. See Realm.java.
 */
package io.realm.exceptions;

/** Thrown when a stored schema doesn't match the models; an in-memory store never throws it. */
public class RealmMigrationNeededException extends RuntimeException {
}
