/*
 * Backs up the app's default Realm database to Google Drive whenever WorkManager runs it. doWork
 * reads the account name and type stored under "drive_auth" and builds a Drive client signed in as
 * that account with the Drive file scope. It then writes a copy of the open database into the
 * cache directory and hands that file to DriveBackupHelper for upload. Any missing account or
 * thrown exception ends in Result.retry, so WorkManager runs the job again later.
 */
package com.dranorio.worker;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dranorio.SendMessage;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.Collections;

public class DailyBackupWorker extends Worker {

    private static final String TAG = "DailyBackupWorker";
    /**
     * Context given by WorkManager, kept for preferences, the cache directory and the credential.
     */
    Context moContext;

    public DailyBackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.moContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // --- Load saved account ---
            SharedPreferences prefs = moContext.getSharedPreferences("drive_auth", Context.MODE_PRIVATE);
            String savedEmail = prefs.getString("googleAccountName", null);
            String savedType = prefs.getString("googleAccountType", null);

            // Both values are needed to build the Account; if either is absent, retrying lets a
            // later run succeed once sign-in has stored them.
            if (savedEmail == null || savedType == null) {
                Log.e(TAG, "No saved Google account found. User not signed in?");
                return Result.retry();
            }

            Account savedAccount = new Account(savedEmail, savedType);

            // Only the Drive file scope is requested, so the client can reach only files this app
            // created or opened.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(moContext, Collections.singletonList(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(savedAccount);

            // --- Build Drive client ---
            Drive driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential)
                    .setRootUrl(System.getProperty(SendMessage.GOOGLE_API_ROOT, Drive.DEFAULT_ROOT_URL))
                    .setApplicationName("DranoRio")
                    .build();

            RealmConfiguration config = Realm.getDefaultConfiguration();
            // A copy is written from an open instance, so writes that run meanwhile cannot leave
            // the uploaded file half written. writeCopyTo refuses an existing file.
            File dbFile = new File(moContext.getCacheDir(), "DranoRioDB.realm");
            dbFile.delete();
            // Try-with-resources closes this extra Realm instance right after the copy, even if
            // writeCopyTo throws.
            try (Realm realm = Realm.getInstance(config)) {
                realm.writeCopyTo(dbFile);
            }

            //Upload the realm file to Drive
            DriveBackupHelper.uploadRealmBackupToDrive(moContext, driveService, dbFile, "DranoRioDB.realm");

            Log.d(TAG, "Realm backup exported: DranoRioDB.realm");
            Log.d(TAG, "Daily backup executed successfully");

            // Upload failures are rethrown wrapped by the helper and reach the retry below.
            return Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Backup worker failed", e);
            // Also covers failures from the credential, the copy or the upload, so each is retried
            // rather than reported as a final failure.
            return Result.retry();
        }
    }
}
