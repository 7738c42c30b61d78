package com.dranorio.worker;

import android.content.Context;
import android.util.Log;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Static Drive helpers. Backups are located by exact file name, never by a stored id.
 */
public class DriveBackupHelper {

    private static final String TAG = "DriveBackupHelper";
    private static final String BACKUP_FILE_NAME = "DranoRioDB.realm";

    // Escapes backslashes and single quotes for use inside a Drive query string literal
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslash added before a quote isn't doubled again.
        // Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public static void uploadRealmBackupToDrive(Context context, Drive driveService,
                                                java.io.File backupFile, String backupFileName) {
        try {
            // A missing local file only logs and returns, so the caller sees a normal return.
            if (!backupFile.exists()) {
                Log.e(TAG, "Backup file does not exist: " + backupFile.getAbsolutePath());
                return;
            }

            // 1. Search for existing file(s) with the same name, deleted after the upload
            String query = "name = '" + escapeQueryValue(backupFileName) + "' and trashed = false";
            FileList existingFiles = driveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .execute();

            // 2. Upload new file
            com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
            newFile.setName(backupFileName);
            // "root" is Drive's alias for the top level of My Drive.
            newFile.setParents(Collections.singletonList("root"));

            // The Realm file is binary. FileContent reads it from disk while the upload runs.
            FileContent mediaContent = new FileContent("application/octet-stream", backupFile);
            com.google.api.services.drive.model.File uploadedFile = driveService.files()
                    .create(newFile, mediaContent)
                    .setFields("id, name, size")
                    .execute();

            Log.d(TAG, "Backup uploaded successfully \u2192 ID: " + uploadedFile.getId() + ", Name: " + uploadedFile.getName());

            // Every older copy with this name is deleted only after the upload succeeded, so
            // exactly one backup with this name remains.
            for (com.google.api.services.drive.model.File existingFile : existingFiles.getFiles()) {
                driveService.files().delete(existingFile.getId()).execute();
                Log.d(TAG, "Old backup deleted: " + existingFile.getName());
            }

        } catch (IOException e) {
            // Rethrown wrapped, like other exceptions, so the caller sees the failure.
            Log.e(TAG, "Error uploading Realm backup", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            Log.e(TAG, "Error uploading Realm backup... ", e);

            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when the downloaded file has replaced the local Realm file. Every failure
     * is logged and returns false.
     */
    public static boolean restoreRealmBackupFromDrive(Context context, Drive driveService, String backupFileName) {
        try {
            // ---- 1. Find the backup file in Drive ----
            String query = "name = '" + escapeQueryValue(backupFileName) + "' and trashed = false";
            FileList fileList = driveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .execute();

            if (fileList.getFiles().isEmpty()) {
                Log.e(TAG, "Backup not found in Drive!");
                return false;
            }

            // When several files share the name, the first one the list returns is used.
            com.google.api.services.drive.model.File driveFile = fileList.getFiles().get(0);
            Log.d(TAG, "Backup found in Drive: " + driveFile.getName());

            // ---- 2. Download file into app storage ----
            // Downloaded to the cache directory, so a backup named like the database never
            // overwrites the live file.
            java.io.File localTempFile = new java.io.File(context.getCacheDir(), backupFileName);
            // Overwrites any earlier download with the same name in the cache directory.
            try (OutputStream outputStream = new FileOutputStream(localTempFile)) {
                driveService.files().get(driveFile.getId())
                        .executeMediaAndDownloadTo(outputStream);
            }
            Log.d(TAG, "Backup downloaded \u2192 " + localTempFile.getAbsolutePath());

            // ---- 3. Replace Realm with downloaded backup ----
            RealmConfiguration config = Realm.getDefaultConfiguration();
            Realm realm = Realm.getInstance(config);
            //Close the instance before the database file is replaced.
            realm.close();

            java.io.File realmFile = new java.io.File(config.getPath());

            // Move the current Realm DB file aside until the restored file is in place
            java.io.File oldRealmFile = new java.io.File(config.getPath() + ".old");
            if (realmFile.exists()) {
                realmFile.renameTo(oldRealmFile);
            }

            // Replace with restored file
            boolean renamed = localTempFile.renameTo(realmFile);
            // On false the old database file is put back, and the download remains at
            // localTempFile.
            if (renamed) {
                oldRealmFile.delete();
                Log.d(TAG, "Realm restore success: " + realmFile.getAbsolutePath());
                return true;
            } else {
                oldRealmFile.renameTo(realmFile);
                Log.e(TAG, "Failed to replace existing Realm DB");
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Restore failed", e);
            return false;
        }
    }

    /**
     * Searches the appDataFolder space by the fixed BACKUP_FILE_NAME, which contains no quotes.
     * Failures are logged and not rethrown.
     */
    private static void deleteExistingBackup(Drive driveService) {
        try {
            FileList result = driveService.files().list()
                    .setQ("name='" + BACKUP_FILE_NAME + "'")
                    .setSpaces("appDataFolder")
                    .setFields("files(id)")
                    .execute();

            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                driveService.files().delete(file.getId()).execute();
                Log.d(TAG, "Deleted old backup file: " + file.getId());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete existing backup", e);
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(String.valueOf(src));
             OutputStream out = new FileOutputStream(String.valueOf(dst))) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }
}
