package com.dranorio.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exports/restores your Realm database to/from a chosen Uri (works with SAF/DocumentFile).
 * - Backup:  Realm.writeCopyTo(temp) -> copy temp to user Uri
 * - Restore: copy user Uri to temp -> replace db file -> reopen Realm (else put the old file back)
 */
public class RealmBackupManager {

    /**
     * Backups are stored as opaque binary, so the generic octet-stream type is used.
     */
    public static final String BACKUP_MIME = "application/octet-stream";
    public static final String BACKUP_EXT  = ".realmbackup";

    private final Context appContext;
    private final RealmConfiguration realmConfig;

    private final ExecutorService ioExecutor;
    private final Handler mainHandler;

    public interface Callback {
        void onSuccess(String message);
        void onError(Throwable error);
    }

    public RealmBackupManager(Context context,
                              RealmConfiguration realmConfig) {
        this.appContext = context.getApplicationContext();
        this.realmConfig = realmConfig;
        // One worker thread runs every export and restore in order, so the two never overlap on
        // the database file.
        this.ioExecutor = Executors.newSingleThreadExecutor();
        // Callbacks are posted to the main thread, so they may touch views.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public String suggestedBackupFileName() {
        // Gives names such as "myapp-<epoch millis>.realmbackup", which sort by creation time.
        return "myapp-" + System.currentTimeMillis() + BACKUP_EXT;
    }

    /**
     * Export current Realm DB to the user-chosen Uri.
     */
    public void exportToUri(Uri destination, Callback callback) {
        ioExecutor.execute(() -> {
            Realm realm = null;
            File temp = null;
            try {
                realm = Realm.getInstance(realmConfig);

                // The copy is written to a local file first, because writeCopyTo needs a file path
                // and cannot write to a content Uri. writeCopyTo refuses an existing file, so only
                // the unique name is kept.
                temp = File.createTempFile("realm-backup-", ".realm", appContext.getCacheDir());
                temp.delete();
                realm.writeCopyTo(temp);

                ContentResolver cr = appContext.getContentResolver();
                try (InputStream  in  = new FileInputStream(temp);
                     OutputStream out = cr.openOutputStream(destination)) {
                    if (out == null) throw new IOException("Cannot open OutputStream for Uri: " + destination);
                    copy(in, out);
                }

                postSuccess(callback, "Backup complete");
            } catch (Throwable t) {
                postError(callback, t);
            } finally {
                // The instance opened on this worker thread is closed here on the same thread,
                // whether or not the copy succeeded.
                if (realm != null) realm.close();
                if (temp != null) temp.delete();
            }
        });
    }

    /**
     * Restore (replace) current Realm DB with the chosen backup Uri content.
     */
    public void restoreFromUri(Uri source, Callback callback) {
        ioExecutor.execute(() -> {
            File targetFile = null;
            File temp = null;
            File old = null;
            try {
                // Destination realm file path
                String path = realmConfig.getPath();
                targetFile = new File(path);
                File parent = targetFile.getParentFile();
                // Creates the database directory when it does not exist yet, so the rename or copy
                // below has a destination.
                if (parent != null && !parent.exists()) parent.mkdirs();

                // 1) user -> temp
                temp = File.createTempFile("realm-restore-", ".realm", appContext.getCacheDir());
                try (InputStream in = appContext.getContentResolver().openInputStream(source);
                     OutputStream out = new FileOutputStream(temp)) {
                    if (in == null) throw new IOException("Cannot open InputStream for Uri: " + source);
                    copy(in, out);
                }

                // 2) replace the db file; copy when a rename is not possible. The current file is
                // kept aside until the restored one opens.
                old = new File(path + ".old");
                if (targetFile.exists() && !targetFile.renameTo(old)) throw new IOException("Cannot move " + targetFile);
                if (!temp.renameTo(targetFile)) {
                    try (InputStream in = new FileInputStream(temp);
                         OutputStream out = new FileOutputStream(targetFile)) {
                        copy(in, out);
                    }
                    temp.delete();
                }

                // 3) Reopen to verify
                try (Realm ignored = Realm.getInstance(realmConfig)) {}
                old.delete();

                postSuccess(callback, "Restore complete");
            } catch (Throwable t) {
                if (old != null && old.exists()) {
                    targetFile.delete();
                    old.renameTo(targetFile);
                }
                postError(callback, t);
            } finally {
                // Removes the temp file when the rename did not consume it, including after a
                // failure.
                if (temp != null && temp.exists()) temp.delete();
            }
        });
    }

    /**
     * Copies in 8 KB chunks until end of stream and flushes. Both streams stay open; the caller
     * closes them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        out.flush();
    }

    private void postSuccess(Callback cb, String msg) {
        mainHandler.post(() -> cb.onSuccess(msg));
    }

    private void postError(Callback cb, Throwable t) {
        mainHandler.post(() -> cb.onError(t));
    }
}
