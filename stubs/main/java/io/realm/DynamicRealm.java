/*
 * Stand-in for Realm's DynamicRealm (see Realm.java): the stored tables by name, as a migration
 * sees them.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
