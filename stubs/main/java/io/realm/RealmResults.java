/*
 * Stand-in for Realm's RealmResults (see Realm.java): the objects a query found, valid while
 * the Realm that ran it is open.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> found) {
        super(found);
        this.realm = realm;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean load() {
        return true;
    }
}
