/*
 * Stand-in for Realm's RealmObject (see Realm.java): the base of the stored model classes. An
 * object that a Realm returns is managed: its setters change the stored data inside a
 * transaction.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm.Store store;

    /** True for an unmanaged copy, and for a managed object until it is deleted. */
    public boolean isValid() {
        if (store == null) return true;
        synchronized (store) {
            return store.table(getClass()).contains(this);
        }
    }

    public void deleteFromRealm() {
        if (store == null) throw new IllegalStateException("This object is not managed by a Realm");
        synchronized (store) {
            store.table(getClass()).remove(this);
        }
    }
}
