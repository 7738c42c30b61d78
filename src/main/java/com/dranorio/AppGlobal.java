package com.dranorio;

import android.app.Application;

import com.dranorio.manager.RealmHelper;
import com.dranorio.manager.RealmMigrationManager;
import com.dranorio.utils.DatabaseManagerRealm;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: opens the database configuration once per process and installs the crash
 * handler, which passes each crash on to the handler that was there before.
 */
public class AppGlobal extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(DatabaseManagerRealm.DATABASE_NAME)
                .schemaVersion(DatabaseManagerRealm.DATABASE_VERSION)
                .migration(new RealmMigrationManager())
                .build();
        RealmHelper.init(this, config);
        Thread.setDefaultUncaughtExceptionHandler(new AppUncaughtExceptionHandler());
    }
}
