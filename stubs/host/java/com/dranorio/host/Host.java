/*
 * Host part of the stand-ins: prepares the Robolectric device the way Android prepares a phone
 * at process start, for the start (AppStart) and the tests alike. It names the process, creates
 * WorkManager's InitializationProvider, registers the SMS inbox and contacts providers, gives
 * the device a Google account and points the app's Google clients at the local GoogleApiServer.
 */
package com.dranorio.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.dranorio.SendMessage;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    public static final String ACCOUNT = "user@example.com";
    private static GoogleApiServer server;

    private Host() {
    }

    /** A new process has no WorkManager yet; Robolectric keeps the last run's in the statics. */
    private static void resetWorkManager() {
        try {
            for (Field instance : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    AppInitializer.class.getDeclaredField("sInstance")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WorkManagerImpl.setDelegate(null);
    }

    /** Prepares the device; with a Google account when withAccount is true. */
    public static GoogleApiServer prepare(boolean withAccount) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        resetWorkManager();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        if (withAccount) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        }
        if (server == null) {
            server = GoogleApiServer.start();
        }
        server.clear();
        System.setProperty(SendMessage.GOOGLE_API_ROOT, server.rootUrl());
        return server;
    }
}
