/*
 * Stand-in for Realm (io.realm, 0.80-era API): the real library needs Android native libraries,
 * which don't run here. A small object store kept in memory per store name for the life of the
 * process. Managed objects are the stored instances themselves; their private fields are read and
 * written by reflection. One thread writes at a time, and cancelTransaction undoes its changes.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldsByClass = new HashMap<>();

    /** The objects of one store by class and primary key, in insertion order. */
    private static class Store {
        final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        // What the open transaction started from, for cancelTransaction.
        Map<Class<?>, Map<Object, RealmObject>> savedTables;
        Map<RealmObject, Object[]> savedFields;
        Map<List<RealmObject>, List<RealmObject>> savedLists;
    }

    /**
     * No thread check is made, whereas the library throws IllegalStateException when a Realm is
     * used off the thread that opened it.
     */
    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Each call gives a new Realm over one shared in-memory store per name, so all instances and
     * threads see the same objects; the library opens a database file instead.
     */
    public static Realm getInstance(Context context, String name) {
        synchronized (stores) {
            Store store = stores.get(name);
            if (store == null) {
                store = new Store();
                stores.put(name, store);
            }
            return new Realm(store);
        }
    }

    /**
     * Empties the store in memory rather than deleting a file, so Realms already returned see it
     * empty; an unknown name does nothing.
     */
    public static void deleteRealmFile(Context context, String name) {
        Store store;
        synchronized (stores) {
            store = stores.get(name);
        }
        if (store != null) {
            synchronized (store) {
                store.tables.clear();
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        synchronized (store) {
            Map<Object, RealmObject> table = store.tables.get(clazz);
            if (table != null) {
                for (RealmObject object : table.values()) {
                    objects.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(objects);
    }

    /** Waits while another thread writes. */
    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        store.writeLock.lock();
        synchronized (store) {
            store.savedTables = new HashMap<>();
            store.savedFields = new IdentityHashMap<>();
            store.savedLists = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : store.tables.entrySet()) {
                store.savedTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
                List<Field> fields = fields(table.getKey());
                for (RealmObject object : table.getValue().values()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fields.get(i), object);
                        if (values[i] instanceof RealmList) {
                            List<RealmObject> list = asList(values[i]);
                            store.savedLists.put(list, new ArrayList<>(list));
                        }
                    }
                    store.savedFields.put(object, values);
                }
            }
        }
    }

    /**
     * Writes were already made in place, so committing only drops the saved copies and unlocks,
     * where the library writes to its file.
     */
    public void commitTransaction() {
        endTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.tables.clear();
            store.tables.putAll(store.savedTables);
            for (Map.Entry<RealmObject, Object[]> saved : store.savedFields.entrySet()) {
                List<Field> fields = fields(saved.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), saved.getKey(), saved.getValue()[i]);
                }
            }
            for (Map.Entry<List<RealmObject>, List<RealmObject>> saved : store.savedLists.entrySet()) {
                saved.getKey().clear();
                saved.getKey().addAll(saved.getValue());
            }
        }
        endTransaction();
    }

    /** Nothing to release: the store lives as long as the process. */
    public void close() {
    }

    /**
     * By the @PrimaryKey field: a new key stores the object and returns it, a stored object
     * returns as is, and an object whose key is stored overwrites the stored one's fields and
     * returns the stored one. Linked objects are stored the same way.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        synchronized (store) {
            return manage(object);
        }
    }

    private <E extends RealmObject> E manage(E object) {
        Class<?> clazz = object.getClass();
        Map<Object, RealmObject> table = store.tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            store.tables.put(clazz, table);
        }
        Field primaryKey = primaryKey(clazz);
        // Without a @PrimaryKey field the instance itself is the key, so each new instance adds a
        // row; the library's copyToRealmOrUpdate throws IllegalArgumentException for such a class.
        Object key = primaryKey == null ? object : get(primaryKey, object);
        @SuppressWarnings("unchecked")
        E stored = (E) table.get(key);
        if (stored == object) {
            return object;
        }
        if (stored == null) {
            table.put(key, object);
            stored = object;
        }
        for (Field field : fields(clazz)) {
            Object value = get(field, object);
            if (value instanceof RealmObject) {
                value = manage((RealmObject) value);
            } else if (RealmList.class.isAssignableFrom(field.getType())) {
                List<RealmObject> items = value == null ? new ArrayList<RealmObject>() : new ArrayList<>(asList(value));
                Object storedList = get(field, stored);
                List<RealmObject> list = storedList == null ? new RealmList<RealmObject>() : asList(storedList);
                list.clear();
                for (RealmObject item : items) {
                    list.add(manage(item));
                }
                value = list;
            }
            set(field, stored, value);
        }
        return stored;
    }

    private void checkInTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction");
        }
    }

    private void endTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.savedTables = null;
            store.savedFields = null;
            store.savedLists = null;
        }
        store.writeLock.unlock();
    }

    /** The value of a model's field by name, for queries. */
    static Object get(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Field not found: " + name);
    }

    private static List<Field> fields(Class<?> clazz) {
        synchronized (fieldsByClass) {
            List<Field> fields = fieldsByClass.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Field field : clazz.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                fieldsByClass.put(clazz, fields);
            }
            return fields;
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<RealmObject> asList(Object list) {
        return (List<RealmObject>) list;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
