/*
 * Stand-in for Realm's RealmSchema (see Realm.java): the tables stored in one database file.
 */
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RealmSchema {
    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /** The stored table of that name, or null when there is none. */
    public RealmObjectSchema get(String className) {
        return store.schema.containsKey(className) ? new RealmObjectSchema(store, className) : null;
    }

    public RealmObjectSchema create(String className) {
        if (store.schema.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        store.schema.put(className, new LinkedHashMap<>());
        store.rows.put(className, new ArrayList<>());
        return new RealmObjectSchema(store, className);
    }
}
