package com.dranorio.manager;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Holds the Realm configuration set at startup and wraps opening, closing and deleting Realm
 * instances.
 */
public final class RealmHelper {

    private static RealmConfiguration realmConfig;

    /**
     * Returns null until init has run.
     */
    public static RealmConfiguration getConfiguration() { return realmConfig; }

    private RealmHelper() {}

    /**
     * Must run before the other methods; closeAllRealms does nothing and deleteRealmFile fails
     * while the configuration is null.
     */
    public static void init(Context context, RealmConfiguration config) {
        Realm.init(context);
        realmConfig = config;
        Realm.setDefaultConfiguration(config);
    }

    /** Opens the default Realm instance (managed by Realm Android library). */
    public static Realm openRealm() {
        return Realm.getDefaultInstance();
    }

    /** Closes one Realm instance (your current thread’s instance). */
    public static void closeRealm(Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Closes all Realm instances for the stored configuration on the current thread.
     */
    public static void closeAllRealms() {
        try {
            if (realmConfig == null) return;
            int count = Realm.getLocalInstanceCount(realmConfig);
            // Repeats until this thread holds no instances; instances on other threads are not
            // counted.
            while (count > 0) {
                Realm r = Realm.getInstance(realmConfig);
                // getInstance adds a reference, so release it and one already held
                r.close();
                if (!r.isClosed()) {
                    r.close();
                }
                count = Realm.getLocalInstanceCount(realmConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current thread's instances for the config, then deletes the Realm files.
     * Returns true if delete succeeded, false otherwise (e.g., other-thread instances remain).
     */
    public static boolean deleteRealmFile() {
        try {
            closeAllRealms();
            // deleteRealm throws while any instance stays open. The catch turns that into false.
            return Realm.deleteRealm(realmConfig);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
