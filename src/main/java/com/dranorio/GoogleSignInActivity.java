package com.dranorio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dranorio.manager.RealmHelper;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.utils.Common;
import com.dranorio.utils.GetTokenAndSendEmail;
import com.dranorio.worker.DriveBackupHelper;
import com.dranorio.worker.DriveServiceProvider;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signs in with Google and builds a Drive client limited to the drive.file scope. It then restores
 * the newest database backup from Drive on a background thread and opens the information or home
 * screen.
 */
public class GoogleSignInActivity extends AppCompatActivity {

    /**
     * Request code for the sign-in intent. onActivityResult checks it to pick out the sign-in
     * result.
     */
    private int RC_SIGN_IN = 1000;
    SharedPreferenceManager moSharedPreferenceManager;
    Button btnConnect;
    GoogleSignInClient moGoogleSignInClient;
Drive driveService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_signin);
        moSharedPreferenceManager =new SharedPreferenceManager(this);

        btnConnect=findViewById(R.id.btnConnect);

        // With DRIVE_FILE the client sees only Drive files this app created or opened. Other
        // backups are invisible to the listing below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();
        moGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

    }
    public void signIn() {

        Intent signInIntent = moGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored. A cancelled or failed sign-in reaches the
        // handler as a task whose getResult throws ApiException.
        if (requestCode == RC_SIGN_IN) {
            Log.i("result Code", ""+resultCode);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult_(task);
        }
    }
    private void handleSignInResultOLD(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            // Authenticate with Google Drive
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Arrays.asList(
                            DriveScopes.DRIVE_FILE,
                            DriveScopes.DRIVE_READONLY
                    ));
            credential.setSelectedAccount(account.getAccount());
            moSharedPreferenceManager.setAccountName(account.getEmail());
            // Initialize Drive Service
            driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("DranoRio")
                    .build();

            //SEND EMAIL
            GoogleAccountCredential emailCredential = GoogleAccountCredential.usingOAuth2(
                    this,  Collections.singleton("https://www.googleapis.com/auth/gmail.send"));
          GetTokenAndSendEmail.sendEmailWithToken(this, moSharedPreferenceManager.getAccountName(), getString(R.string.test_email_content)+ Common.getSentByText(this), "", "", 0);

DriveServiceProvider.setDriveService(driveService);
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .name("DranoRio.realm") // Same as your backup realm file
                    .schemaVersion(4)
                    .deleteRealmIfMigrationNeeded() // deletes & recreates if version changed
                    .build();
            DriveBackupHelper.restoreRealmBackupFromDrive(this, driveService, "DranoRio.realm");

            if(!moSharedPreferenceManager.getInfoRead()){
                Intent intent = new Intent(this, InformationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Any sign-in failure is caught at the bottom and logged, and the user stays on this screen.
     * On success the account details are saved, the Drive client is built and shared, and the
     * restore starts on a worker thread. That thread always ends by navigating away, whether or
     * not a backup was found.
     */
    private void handleSignInResult_(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account == null) {
                Log.e("GoogleSignIn", "Account is null after sign-in");
                return;
            }

            // Save basic info
            moSharedPreferenceManager.setAccountName(account.getEmail());
            moSharedPreferenceManager.setAccountType(account.getAccount().type);
            moSharedPreferenceManager.setAccountDisplayName(account.getDisplayName());

            // Stored in its own private preferences file, separate from SharedPreferenceManager.
            // apply writes to disk asynchronously.
            SharedPreferences prefs = getSharedPreferences("drive_auth", MODE_PRIVATE);
            prefs.edit()
                    .putString("googleAccountName", account.getEmail())
                    .putString("googleAccountType", account.getAccount().type)
                    .apply();
            // Create credentials
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this,
                    Collections.singletonList(DriveScopes.DRIVE_FILE)
            );
            // Reuse existing account (no picker)
            credential.setSelectedAccount(account.getAccount());
            // Building the client does no network I/O. Every Drive request is issued from the
            // executor below, because network calls on the main thread throw.
            driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential
            ).setRootUrl(System.getProperty(SendMessage.GOOGLE_API_ROOT, Drive.DEFAULT_ROOT_URL))
                    .setApplicationName("DranoRio").build();
            // Cache it for other workers
            DriveServiceProvider.setDriveService(driveService);


            // Runs the listing, download and file replacement off the main thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                // Stays false when nothing matches, the listing or download throws, or the copy
                // step does not report success. The app then moves on without restoring.
                boolean restored = false;
                try {
                    // List all backup files
                    FileList result = driveService.files().list()
                            .setQ("name contains 'DranoRioDB' and mimeType='application/octet-stream'")
                            .setSpaces("drive")
                            .setFields("files(id, name, createdTime)")
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    if (files != null && !files.isEmpty()) {
                        // Find the newest backup file
                        com.google.api.services.drive.model.File latestFile = files.get(0);
                        // Strict greater-than keeps the earlier-listed file on ties. For created
                        // times 100, 300, 300, the first file at 300 is chosen.
                        for (com.google.api.services.drive.model.File f : files) {
                            if (f.getCreatedTime().getValue() > latestFile.getCreatedTime().getValue()) {
                                latestFile = f;
                            }
                        }

                        // Download newest backup file
                        java.io.File restoreFile = new java.io.File(getFilesDir(), "DranoRioDB.realm");

                        // try-with-resources closes and flushes the file before restoreDatabase
                        // reads it.
                        try (java.io.OutputStream outputStream = new java.io.FileOutputStream(restoreFile)) {
                            driveService.files().get(latestFile.getId()).executeMediaAndDownloadTo(outputStream);
                        }

                        // Restore the database file
                        restored = restoreDatabase(restoreFile);
                        if(restored)
                        {
                            // Counters and the stored message are reset only when the copy step
                            // reports success.
                            moSharedPreferenceManager.setRuleIncrement(0);
                            moSharedPreferenceManager.setRuleHistoryCount(0);
                            moSharedPreferenceManager.setLastMessageID(0);
                            moSharedPreferenceManager.setMessage(null);
                        }

                        // Logged whenever a file was downloaded, even if restored is false.
                        Log.d("DriveRestore", "Backup restored from: " + latestFile.getName());
                    }
                } catch (Exception e) {
                    Log.e("DriveRestore", "Restore failed", e);
                }

                // The lambda below needs an effectively final copy of the flag.
                boolean finalRestored = restored;
                // The toast and the navigation must run on the main thread.
                runOnUiThread(() -> {
                    if (finalRestored) {
                        Toast.makeText(this, "Backup restored successfully!", Toast.LENGTH_SHORT).show();
                    }

                    Intent intent;
                    // InformationActivity comes first until the user has read it; after that,
                    // HomeActivity.
                    if (!moSharedPreferenceManager.getInfoRead()) {
                        intent = new Intent(this, InformationActivity.class);
                    } else {
                        intent = new Intent(this, HomeActivity.class);
                    }
                    // Clears the task so Back does not return to the sign-in screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                });
            });
            executor.shutdown();
        } catch (Exception e) {
            Log.e("GoogleSignIn", "Sign in failed", e);
        }
    }
    /**
     * The order matters: Realm refuses to delete a database file while instances are still open.
     * So every instance is closed, then the file is deleted, then the backup is copied into its
     * place.
     */
    private boolean restoreDatabase(java.io.File backupFile) {
        // 1. Close any open Realm instances
        RealmHelper.closeAllRealms();

        // 2. Delete the current realm
        RealmHelper.deleteRealmFile();

        // 3. Copy the downloaded backup file to the Realm location
        java.io.File realmFile = new java.io.File(getFilesDir(), "DranoRio.realm");
        return copyFile(backupFile, realmFile);
    }
    /**
     * Returns false without touching the target if either file is null or the source does not
     * exist. Otherwise the target is truncated and overwritten. On an I/O error it returns false,
     * and the target may be left partly written.
     */
    public static boolean copyFile(java.io.File source, java.io.File target) {
        if (source == null || target == null || !source.exists()) {
            return false;
        }

        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file. Only the bytes actually read are written, since the
            // last chunk is usually short. For example, 2500 bytes are written as 1024, 1024 and
            // 452.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    private boolean restoreDatabaseOLDDDD(Uri backupUri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {

            Log.d("RESTORE", "backupUri = " + backupUri);
            // 1. Delete the existing Realm
            RealmConfiguration config = Realm.getDefaultConfiguration();
            Realm.deleteRealm(config);

            // 2. Write backup to Realm file
            java.io.File realmFile = new java.io.File(getFilesDir() , "DranoRio.realm");

            if (!realmFile.exists()) {
                realmFile.createNewFile();
            }

            inputStream = getContentResolver().openInputStream(backupUri);
            outputStream = new FileOutputStream(realmFile);

            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // 3. Close streams
            inputStream.close();
            outputStream.close();

            // 4. Reopen Realm
            Realm.getInstance(config);

            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        } finally {

            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (Exception ignored) {}
        }
    }
    private void handleSignInResult_Old(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account == null) {
                Log.e("GoogleSignIn", "Account is null after sign-in");
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singletonList(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());

            driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("DranoRio")
                    .build();

            moSharedPreferenceManager.setAccountName(account.getEmail());

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                boolean restored = false;
                try {
                    // List all backup files
                  FileList result = driveService.files().list()
                            .setQ("name contains 'DranoRioDB' and mimeType='application/octet-stream'")
                            .setSpaces("drive")
                            .setFields("files(id, name, createdTime)")
                            .execute();

                    List<com.google.api.services.drive.model.File> files = result.getFiles();

                    if (files != null && !files.isEmpty()) {
                        // Find the newest backup file
                        com.google.api.services.drive.model.File latestFile = files.get(0);
                        for (com.google.api.services.drive.model.File f : files) {
                            if (f.getCreatedTime().getValue() > latestFile.getCreatedTime().getValue()) {
                                latestFile = f;
                            }
                        }

                        // Download newest backup file
                        java.io.File restoreFile = new java.io.File(getFilesDir(), "DranoRio.realm");
                        OutputStream outputStream = new FileOutputStream(restoreFile);
                        driveService.files().get(latestFile.getId()).executeMediaAndDownloadTo(outputStream);
                        outputStream.close();

                        restored = true;

                        moSharedPreferenceManager.setRuleIncrement(0);
                        moSharedPreferenceManager.setRuleHistoryCount(0);
                        moSharedPreferenceManager.setLastMessageID(0);
                        moSharedPreferenceManager.setMessage(null);
                        Realm.getDefaultInstance().close();
                        Realm.deleteRealm(Realm.getDefaultConfiguration());

                        Log.d("DriveRestore", "Backup restored from Drive: " + latestFile.getName());
                    } else {
                        Log.d("DriveRestore", "No backup files found on Drive");
                    }
                } catch (Exception e) {
                    Log.e("DriveRestore", "Restore failed", e);
                }

                boolean finalRestored = restored;
                runOnUiThread(() -> {
                    if (finalRestored) {
                        Toast.makeText(this, "Backup restored successfully!", Toast.LENGTH_SHORT).show();
                    }

                    if (!moSharedPreferenceManager.getInfoRead()) {
                        Intent intent = new Intent(this, InformationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            });

        } catch (Exception e) {
            Log.e("GoogleSignIn", "Sign in failed", e);
        }
    }





    private void handleSignInResultNew(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(account.getAccount());
            if (account != null) {
                moSharedPreferenceManager.setAccountName(account.getEmail());
            }
            driveService = new Drive.Builder(
                    new NetHttpTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("DranoRio")
                    .build();

            DriveServiceProvider.setDriveService(driveService);

            final boolean[] restored = {false};

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    restored[0] = DriveBackupHelper.restoreRealmBackupFromDrive(this, driveService, "DranoRio.realm");
                    Log.d("DriveRestore", "Restore: " + restored[0]);
                } catch (Exception e) {
                    Log.e("DriveRestore", "Restore failed", e);
                }

                runOnUiThread(() -> {
                    if (restored[0]) {
                        Toast.makeText(this, "Backup restored successfully!", Toast.LENGTH_SHORT).show();
                    }

                    if (!moSharedPreferenceManager.getInfoRead()) {
                        Intent intent = new Intent(this, InformationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
            });

        } catch (Exception e) {
            Log.e("GoogleSignIn", "Sign in failed", e);
        }
    }


}
