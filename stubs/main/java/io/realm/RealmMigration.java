/*
 * Stand-in for Realm's RealmMigration (see Realm.java): run when a database file is older than
 * its configuration's schema version.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
