/*
 * Stand-in for Realm's RealmObjectSchema (see Realm.java): one stored table, to which a
 * migration adds fields.
 */
package io.realm;

import java.util.Map;

public class RealmObjectSchema {
    private final Realm.Store store;
    private final String className;

    RealmObjectSchema(Realm.Store store, String className) {
        this.store = store;
        this.className = className;
    }

    /** Adds a column to the table, with the type's default value in every stored row. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Map<String, String> columns = store.schema.get(className);
        if (columns.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        columns.put(fieldName, fieldType.getName());
        Object initial = fieldType == int.class ? (Object) 0 : fieldType == long.class ? (Object) 0L
                : fieldType == boolean.class ? (Object) false : null;
        for (Map<String, Object> row : store.rows.computeIfAbsent(className, k -> new java.util.ArrayList<>())) row.put(fieldName, initial);
        return this;
    }
}
