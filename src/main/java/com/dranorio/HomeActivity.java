/*
 * Hosts the main screen: it lists the rules stored in Realm and only opens the add-rule screen
 * once runtime permissions, a battery-optimization exemption and notification-listener access are
 * in place. onCreate handles launch extras through onNewIntent, requests permissions and builds
 * the views and managers in findIds. Each onResume reloads the rules in setupView, re-runs the
 * battery, rating and notification-access checks, and rebuilds the missing-permission cards.
 * mbRedirectAfterBatteryOpt carries the choice to open AddRuleActivity across the trip to the
 * battery settings screen, and mbAddRuleOpened stops onResume from opening it automatically a
 * second time. Side flows cover Google sign-in and logout, a test email, WorkManager backups, a
 * Play Billing subscription, and broadcasts that refresh the list.
 */
package com.dranorio;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dranorio.manager.RealmHelper;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.RuleListRealmAdapter;
import com.dranorio.models.tblRules;
import com.dranorio.services.MyService;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManager;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.GetTokenAndSendEmail;
import com.dranorio.utils.Log;
import com.dranorio.utils.MessageInfo;
import com.dranorio.worker.DailyBackupWorker;
import com.dranorio.worker.DailyScheduler;
import com.dranorio.worker.ServiceHealthWorker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/* The `HomeActivity` class manages SMS forwarding rules, permissions, backups, Google sign-in,
billing, notifications, and UI interactions. */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener, RuleListRealmAdapter.DeletItemsCallback, RuleListRealmAdapter.DisableCallback, PurchasesUpdatedListener {

    private static final String TAG = "HomeActivity";

    RecyclerView mrcEventList;
    Button moBtnPayment;
    RelativeLayout mrlNoRuleView, moLlMainWarningLayout;
    ImageView moBackgroud;
    FloatingActionButton moFabAddRule;
    LinearLayoutManager moLayoutManager;
    RuleListRealmAdapter moRuleListAdapter;
    SharedPreferenceManager moSharedPreferenceManager;
    DatabaseManager moDatabaseManager;
    DatabaseManagerRealm moDatabaseManagerRealm;
    LinearLayout moLlgetPermission, moLlPermissionWarning, moLlRulesOffWarning;
    /**
     * Rules currently shown. setupView replaces this list on every call, and onResume, the options
     * menu, gotoAddRule, onDelete and onDisable all read its size or its entries.
     */
    ArrayList<tblRules> moMessageInfosRealm = new ArrayList<>();
    AlertDialog.Builder moBuilder;
    Button moBtnGetPermission;
    TextView moTxtPermissions;
    CheckBox moCheckBox;
    static final int REQUEST_ACCOUNT_PICKER = 2;
    /**
     * moAlertDialog holds the battery-optimization dialog. It is dismissed before a new one is
     * built and again in onPause, so at most one copy is ever showing.
     */
    AlertDialog moDialog, moAlertDialog;
    PowerManager moPowerManager;
    String msPackageName;
    /**
     * Written when the user taps Ok in the battery dialog, then read and cleared in
     * onActivityResult for request code 1. It decides whether a granted exemption leads straight
     * on to the add-rule screen.
     */
    private boolean mbRedirectAfterBatteryOpt;
    // Set once the add rule screen was opened, so returning from it does not reopen it.
    private boolean mbAddRuleOpened;
    GoogleAccountCredential credential;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Holds the last list handed to onDelete by the adapter; findIds resets it to empty on every
     * create.
     */
    ArrayList<tblRules> moTblDeleteList = new ArrayList<>();
    /**
     * Both are built in setupView as copies of the list's current layout params, one with a bottom
     * margin and one without.
     */
    RelativeLayout.LayoutParams moMLPWithMargin, moMLPWithoutMargin;
    RecyclerView.LayoutParams moRvParamsWithMargin, moRvParamsWithoutMargin;
    int miBackPressCount = 0;
    private AlertDialog moPermissionDialog;
    Boolean mbIsNoRule = false;
    /**
     * Intent action string that opens the system screen where the user grants
     * notification-listener access.
     */
    static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Secure settings key whose value is a colon-separated list of flattened component names of
     * the enabled listeners.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private AlertDialog enableNotificationListenerAlertDialog;
    /**
     * Request code used by goToSetting; onActivityResult matches it and then re-runs the
     * permission check.
     */
    private int REQUEST_APP_SETTINGS = 136;
    ArrayList<MessageInfo> moMessageInfos;
    /**
     * True only during the two-second window after a first Back press; see onBackPressed.
     */
    boolean mbDoubleBackToExitPressedOnce = false;
    /**
     * SKU ids sent to querySkuDetailsAsync. A billing flow starts only for a returned SKU whose id
     * equals the product_id string resource.
     */
    List<String> moSkuList = CollectionUtils.listOf("monthly_subscription");
    GoogleAccountCredential moCredential;
    /**
     * Null until setupBillingClient runs, which only happens for an intent carrying the
     * NotificationMessage extra. acknowledgePurchase depends on it.
     */
    BillingClient moBillingClient;
    TextView mTvEmail;
    /**
     * Card container and its item list. setupPermissionWarnings refills the items and shows the
     * container only while something is missing.
     */
    LinearLayout llPermissionContainer, llPermissionItems;
    boolean mbIsMarginAdded = false;
    /**
     * Request code whose result onActivityResult passes to handleSignInResult.
     */
    private int RC_SIGN_IN = 123;
    private boolean mIsResolving = false;
    /**
     * Only the Gmail send scope; handleSignInResult builds the OAuth2 credential from SCOPES[0].
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/gmail.send"
    };

    /* Receives UI update broadcasts: shows the empty view on "lbIsUpdate" and
    rebuilds the view on "lbIsInsertHistory". */
    private BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data passed from Service
            if (intent.getBooleanExtra("lbIsUpdate", false)) {
                // Switches to the empty-state views without reloading the rules.
                mrcEventList.setVisibility(View.GONE);
                mrlNoRuleView.setVisibility(View.VISIBLE);
                moBackgroud.setVisibility(View.VISIBLE);
            }
            if (intent.getBooleanExtra("lbIsInsertHistory", false)) {
                // setupView reloads the rules and recomputes the visibility. If both extras arrive
                // in one broadcast, this runs last, so the reloaded list decides what stays
                // visible.
                setupView();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the battery dialog here keeps it from staying attached to a window that is
        // leaving the foreground. checkBatteryOptimizations builds a fresh one on the next resume
        // if the exemption is still missing.
        if (moAlertDialog != null) {
            if (moAlertDialog.isShowing()) {
                moAlertDialog.dismiss();
            }
        }
    }

    /**
     * ### onActivityResult
     * Handles results of battery optimization, app settings, Google Sign-In and email token requests.
     *
     * @param requestCode     REQUEST CODE
     * @param resultCode      RESULT CODE
     * @param intent INTENT
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the battery-optimization settings launch. The redirect flag is copied
        // and cleared first, so a later result that did not come from a fresh Ok tap cannot open
        // the add-rule screen.
        if (requestCode == 1) {
            boolean lbRedirect = mbRedirectAfterBatteryOpt;
            mbRedirectAfterBatteryOpt = false;

            PowerManager loPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (loPowerManager != null) {
                // The exemption is queried again instead of trusting resultCode, because only the
                // PowerManager state shows whether the user actually allowed it.
                boolean lbState = loPowerManager.isIgnoringBatteryOptimizations(getPackageName());
                Log.i(TAG, "onActivityResult isIgnoringBatteryOptimizations " + lbState);

                if (lbState) {
                    // User allowed battery optimization exception
                    if (moAlertDialog != null && moAlertDialog.isShowing()) {
                        moAlertDialog.dismiss();
                    }

                    // Now proceed to Notification Listener check
                    if (lbRedirect) {
                        // The add-rule screen opens only if notification access is already on.
                        // Otherwise nothing happens here and the onResume that follows shows the
                        // notification dialog. gotoAddRule sets mbAddRuleOpened, so that onResume
                        // will not redirect a second time.
                        if (isNotificationServiceEnabled(this)) {
                            gotoAddRule();
                        }
                    }
                }
            }
        }else if (REQUEST_APP_SETTINGS == requestCode && resultCode == RESULT_OK) {
            // When the user comes back from the app-details screen with RESULT_OK, permissions are
            // checked again using the same build-dependent set as onCreate.
            Log.i(TAG, "Location permissions request " + REQUEST_APP_SETTINGS);
            if (Log.BUILD == Log.Build.Debug) {
                checkStoragePermission();
            } else {
                checkStoragePermissionPhoneStateOnly();
            }
        }

        // Handle Google Sign-In result
        if (requestCode == RC_SIGN_IN) {
            // Reads the signed-in account from the returned intent; the Task fails with
            // ApiException when sign-in did not succeed.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }

        // For request code 7894 the test email is sent again using the account name already saved
        // in preferences. The result code is not checked.
        if(requestCode == 7894){
            //Token is availble, Code to send email.
            GetTokenAndSendEmail.sendEmailWithToken(this,moSharedPreferenceManager.getAccountName(),getString(R.string.test_email_content)+ Common.getSentByText(this),"","",0);

        }
    }

    /* Processes the Google Sign-In result, stores the account and sends a test email. */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException on a failed or cancelled sign-in. The catch below only
            // logs the status code, so preferences stay unchanged in that case.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                // The credential is limited to the Gmail send scope. The account email is saved to
                // preferences first and then read back as the sender for the test email.
                credential = GoogleAccountCredential.usingOAuth2(
                        HomeActivity.this, Collections.singleton(SCOPES[0])); // SCOPES is gmail send only.
                credential.setSelectedAccountName(account.getEmail());
                moSharedPreferenceManager.setAccountName(account.getEmail());
                GetTokenAndSendEmail.sendEmailWithToken(this,moSharedPreferenceManager.getAccountName(),getString(R.string.test_email_content)+ Common.getSentByText(this),"","",0);

                // The email setup dialog opens right after the asynchronous send is started, not
                // after it finishes.
                Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
            }
        } catch (ApiException e) {
            Log.i(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }


    /**
     * Trigger immediate backup to Google Drive.
     */
    private void triggerImmediateBackup() {
        // Tagged one-off run of DailyBackupWorker. Under the unique name RULE_SAVE_BACKUP, REPLACE
        // cancels any pending run of that name, so repeated calls collapse into the latest
        // request.
        OneTimeWorkRequest backupRequest = new OneTimeWorkRequest.Builder(DailyBackupWorker.class)
                .addTag("manual_rule_save_backup")
                .build();

        WorkManager.getInstance(this)
                .enqueueUniqueWork("RULE_SAVE_BACKUP",
                        ExistingWorkPolicy.REPLACE,
                        backupRequest);
    }


    /**
     * Logout from Google: trigger a backup, sign out, revoke access, clear saved data
     * and return to the sign-in screen.
     */
    private void googleLogout() {

        // The backup is enqueued before any sign-out or preference clearing happens below.
        Common.triggerImmediateBackup(this);
        // Create a sign-in client with Drive file scope if none exists
        if (mGoogleSignInClient == null) {
            // A fallback client with the drive.file scope; findIds normally sets
            // mGoogleSignInClient during onCreate.
            GoogleSignInOptions defaultOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, defaultOptions);
        }

        // Sign out and revoke access to properly disconnect the Google account
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(revokeTask -> {
                // Clears the Drive preferences, the saved account name and the backup schedulers,
                // so no later backup can run for the removed account.
                Common.clearGoogleDrivePrefs(this);
                moSharedPreferenceManager.clearAccountName();
                Common.clearBackupSchedulers(this);
                Toast.makeText(this,
                        "Logged out successfully",
                        Toast.LENGTH_SHORT).show();

                // Go back to sign-in flow
                Intent signInIntent = new Intent(this, GoogleSignInActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this activity and everything else in
                // the task, so Back cannot return to the home screen after logout.
                signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(signInIntent);
            });
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Launch extras go through the same handler as intents delivered later, so billing and
        // email-setup requests work whether or not the activity was already running.
        onNewIntent(getIntent());
        setupToolbar(getString(R.string.app_name));

        // Debug builds also request the external-storage permissions; other builds request only
        // contacts and SMS.
        if (Log.BUILD == Log.Build.Debug) {
            checkStoragePermission();
        } else {
            checkStoragePermissionPhoneStateOnly();
        }
        // Looks up the views, creates the preference and database managers and the sign-in client.
        // setupView, which onResume calls, needs every one of them.
        findIds();
        DailyScheduler.scheduleDailyBackupEvery12Hours(this);
    }


    private void scheduleBackupEveryMinuteForTesting() {
        // Each call enqueues one backup and posts itself again 60,000 ms later on the main looper.
        // Once started, the chain repeats for as long as the process lives.
        OneTimeWorkRequest testRequest =
                new OneTimeWorkRequest.Builder(DailyBackupWorker.class)
                        .build();

        WorkManager.getInstance(this).enqueue(testRequest);

        // Re-schedule again after 60 seconds
        new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
            scheduleBackupEveryMinuteForTesting();
        }, 60_000);
    }


    /**
     * Schedule the backup to run daily at 9 AM.
     */
    private void scheduleDailyBackup() {
        // Calculate delay until next 9 AM
        long delay = getNextNineAmDelayMillis();

        // Create periodic work request every 24 hours
        PeriodicWorkRequest dailyBackupRequest =
                new PeriodicWorkRequest.Builder(DailyBackupWorker.class, 24, java.util.concurrent.TimeUnit.HOURS)
                        .setInitialDelay(delay, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .build();

        // Enqueue the work
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "daily_realm_backup",
                ExistingPeriodicWorkPolicy.REPLACE,
                dailyBackupRequest
        );
    }

    /**
     * Calculate delay until next 9 AM.
     */
    private long getNextNineAmDelayMillis() {
        // Example: at 14:30, next9am is today 09:00, which lies before now, so a day is added and
        // the result is 18.5 h = 66,600,000 ms. At 08:00 the result is 3,600,000 ms. At exactly
        // 09:00:00.000 nothing is added and the delay is 0.
        Calendar now = Calendar.getInstance();
        Calendar next9am = Calendar.getInstance();

        next9am.set(Calendar.HOUR_OF_DAY, 9);
        next9am.set(Calendar.MINUTE, 0);
        next9am.set(Calendar.SECOND, 0);
        next9am.set(Calendar.MILLISECOND, 0);

        if (next9am.before(now)) {
            // If current time is past 9 AM, schedule for next day
            next9am.add(Calendar.DAY_OF_YEAR, 1);
        }

        return next9am.getTimeInMillis() - now.getTimeInMillis();
    }


    /**
     * Check Notification Listener Service enabled or not.
     *
     * @return Boolean
     */
    static boolean isNotificationServiceEnabled(Context context) {
        String pkgName = context.getPackageName();
        // A null or empty setting means no listener is enabled, and the method returns false.
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // unflattenFromString returns null for an entry that is not in package/class form,
                // so such entries are skipped.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    // Only the package name is compared, so any listener component of this app
                    // counts. For example, in "a.b/.X:com.dranorio/.Svc" the second entry matches.
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Build Notification Service permission dialog using custom layout.
     *
     * @return AlertDialog object
     */
    private AlertDialog buildNotificationServiceAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflate the custom layout
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notification_permission, null);

        // Set the custom layout to the dialog
        builder.setView(dialogView);

        // Create the dialog instance
        AlertDialog dialog = builder.create();
        // Not cancelable, so Back and outside taps do nothing. Only the cancel icon, Yes and No
        // close it.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the custom layout's own background and shape
            // show instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Find views in the custom layout
        Button btnYes = dialogView.findViewById(R.id.btnYes);
        Button btnNo = dialogView.findViewById(R.id.btnNo);
        ImageView imgCancel = dialogView.findViewById(R.id.img_cancel);

        // Set listeners to the buttons
        imgCancel.setOnClickListener(v -> {
            // This only dismisses. Because access is still off, the next onResume builds and shows
            // the dialog again.
            dialog.dismiss();
        });

        btnYes.setOnClickListener(v -> {
            // After the user returns from the listener settings, onResume checks access again and
            // the dialog stays away once it is granted.
            dialog.dismiss();
            // Go to the settings screen
            startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
        });

        btnNo.setOnClickListener(v -> {
            // No leaves the screen: the activity finishes and SplashScreen starts, with both
            // transition animations turned off by the zero resources.
            dialog.dismiss();
            // Redirect to SplashScreen
            Intent in = new Intent(HomeActivity.this, SplashScreen.class);
            finish();
            overridePendingTransition(0, 0);
            startActivity(in);
            overridePendingTransition(0, 0);
        });

        return dialog;
    }


    // Builds the plain notification access dialog (without custom layout).
    private AlertDialog buildNotificationServiceAlertDialogOld() {
        // Same flow as the custom dialog but with standard title, message and buttons. AlertDialog
        // buttons dismiss the dialog by themselves, so Yes needs no explicit dismiss.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_listener_service);
        builder.setMessage(R.string.notification_listener_service_explanation);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The negative path matches the custom dialog's No: finish, then start
                // SplashScreen with no transition animation.
                dialog.dismiss();
                // If you choose to not enable the notification listener
                // the app. will not work as expected
                Intent in = new Intent(HomeActivity.this, SplashScreen.class);
                finish();
                overridePendingTransition(0, 0);
                startActivity(in);
                overridePendingTransition(0, 0);
            }
        });
        return (builder.create());
    }


    @Override
    /* Handles extras of intents passed to the activity: billing start, email setup change and log page. */
    protected void onNewIntent(Intent intent) {
        // With no extras nothing happens. Each recognised key is handled on its own, so one intent
        // may trigger several of the actions below.
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("NotificationMessage")) {
                // The value is read and thrown away; the key's presence alone starts the purchase
                // flow. That flow continues asynchronously through setupBillingClient, loadAllSKUs
                // and launchBillingFlow.
                bundle.getString("NotificationMessage");
                setupBillingClient(getString(R.string.product_id));
            }

            if (bundle.containsKey("From")) {
                // Only this exact value signs the user out. A fresh client that also requests an
                // ID token replaces whatever client findIds created.
                if (bundle.getString("From").equals("Email Setup changed")) {
                    mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.google_key)) // Android OAuth Client ID
                            .requestEmail()
                            .build());

                    mGoogleSignInClient.signOut()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // UI updated to reflect that user is signed out.
                                    moSharedPreferenceManager.setAccountName(null);
                                    Common.displayEmailSetupDialog(HomeActivity.this, moSharedPreferenceManager, mGoogleSignInClient);
                                }
                            });
                }
            }

            if (bundle.containsKey("Log")) {
                // Only a toast is shown for this extra.
                if (bundle.getString("Log").equals("Log Page")) {
                    Toast.makeText(this, "Log Page Open", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Setup toolbar, set toolbar title in center of toolbar.
     *
     * @param asToolbarTitle Used to set default title for toolbar.
     */
    public void setupToolbar(String asToolbarTitle) {
        Toolbar moToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(moToolbar);

        TextView moTextView = findViewById(R.id.toolbar_title);
        // A null or empty title hides the centred title view and makes the toolbar background
        // transparent.
        if (!TextUtils.isEmpty(asToolbarTitle)) {
            moTextView.setText(asToolbarTitle);
            moTextView.setVisibility(View.VISIBLE);
        } else {
            moToolbar.setBackgroundColor(Color.TRANSPARENT);
            moTextView.setVisibility(View.GONE);
        }
    }

    // Method to check whether service is running or not
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Services are matched by fully qualified class name. Since Android 8.0,
            // getRunningServices lists only the caller's own services, which is enough for a
            // service in this app.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Log.i("isMyServiceRunning?", "true");
                    return true;
                }
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }


    @Override
    /* Refreshes the view, schedules the health worker and checks battery, storage,
    rating and notification access state. */
    protected void onResume() {
        super.onResume();
        // The receiver listens only for the app's own update-UI action; onDestroy unregisters it.
        registerReceiver(updateUiReceiver, new IntentFilter("com.pts.smsforwarder.homeactivity.updateui"));

        // setupView must run before hasNoRules is computed, because it reloads
        // moMessageInfosRealm.
        setupView();
        ServiceHealthWorker.schedule(this);
        boolean hasNoRules = moMessageInfosRealm.size() == 0;
        // The automatic jump to the add-rule screen happens only while no rules exist. Nothing
        // resets mbAddRuleOpened after gotoAddRule sets it, so this happens at most once per
        // activity instance.
        checkBatteryOptimizations(hasNoRules && !mbAddRuleOpened);

        // Only debug builds ask for all-files access on resume; release builds never reach this
        // call.
        if (Log.BUILD == Log.Build.Debug && !isStoragePermissionAllow()) {
            isStoragePermissionAllow();
        }
        // The rating dialog comes back on every resume until either of its buttons sets the
        // preference to false.
        if (moSharedPreferenceManager.getRateAppShow()) {
            dialogRateApp();
        }

        if (!isNotificationServiceEnabled(this)) {
            // Showing a dialog on a finishing or destroyed activity would fail to attach its
            // window, so the method stops here before touching the dialog.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Any dialog left from an earlier resume is dismissed first, so repeated resumes never
            // stack copies.
            if (enableNotificationListenerAlertDialog != null && enableNotificationListenerAlertDialog.isShowing()) {
                enableNotificationListenerAlertDialog.dismiss();
            }
            enableNotificationListenerAlertDialog = buildNotificationServiceAlertDialog();
            if (!isFinishing() && !isDestroyed()) {
                enableNotificationListenerAlertDialog.show();
            }
        }

        // Runs last, so the permission cards reflect the state after every check above.
        setupPermissionWarnings();
    }


    public boolean isStoragePermissionAllow(){
        // On Android 11 and later this returns true only when the app is the external storage
        // manager, and otherwise calls dialogPermissionForAndroid11. Below Android 11 it returns
        // false without checking anything.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            //android is 11 and above, check if it has MANAGE_EXTERNAL_STORAGE permission.
            if(Environment.isExternalStorageManager()){
                return Environment.isExternalStorageManager();
            }else{
                dialogPermissionForAndroid11();
            }
        }
        return false;
    }


    /* Asks the user to exempt the app from battery optimizations; when already exempt
    (or pre-Marshmallow) and redirect is allowed, opens the add rule screen. */
    private void checkBatteryOptimizations(boolean canRedirect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            msPackageName = this.getPackageName();
            moPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            Log.i(TAG, "Permission " + moPowerManager.isIgnoringBatteryOptimizations(msPackageName));

            // An earlier battery dialog is closed before deciding again, so only the newest one
            // can be showing.
            if (moAlertDialog != null && moAlertDialog.isShowing()) {
                moAlertDialog.dismiss();
            }

            // The dialog has only an Ok button, and Back or an outside tap still close it because
            // it is cancelable. Either way the next onResume shows it again while the exemption is
            // missing.
            if (!moPowerManager.isIgnoringBatteryOptimizations(msPackageName)) {
                // App not whitelisted: Show dialog
                moAlertDialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.BATTERY_PERMISSION))
                        .setTitle("Allow to run background")
                        .setIcon(R.drawable.ic_warning_red_24dp)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Important: store canRedirect before launching Intent
                                    mbRedirectAfterBatteryOpt = canRedirect;

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    // The package: URI targets this app, so the system shows its
                                    // own allow/deny prompt for ignoring battery optimizations.
                                    intent.setData(Uri.parse("package:" + msPackageName));
                                    startActivityForResult(intent, 1);
                                } catch (ActivityNotFoundException e) {
                                    // If no activity handles the request, the error is only logged
                                    // and the redirect flag stays set until the next result with
                                    // request code 1.
                                    Log.logException(TAG, e);
                                }
                            }
                        }).show();
            } else {
                // Already whitelisted
                if (canRedirect) {
                    // With the exemption already granted, the redirect still requires notification
                    // access. If it is off, nothing opens here and onResume shows the notification
                    // dialog.
                    if (isNotificationServiceEnabled(this)) { // Important: Check permission FIRST
                        gotoAddRule();
                    }
                }
            }
        } else {
            // For pre-Marshmallow
            if (canRedirect) {
                if (isNotificationServiceEnabled(this)) {
                    // Before Android 6.0 there is no battery-optimization exemption, so only
                    // notification access gates the redirect.
                    gotoAddRule();
                }
            }
        }
    }


    // Sets up the Google Play billing client and loads the SKUs once connected.
    private void setupBillingClient(final String productName) {
        // enablePendingPurchases is required by the billing library before build.
        // setListener(this) sends every purchase update to onPurchasesUpdated.
        moBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        moBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // SKUs load only after a successful connection. Any other response code ends the
                // flow with no message to the user.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Setup Billing Done");
                    loadAllSKUs(productName);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. No reconnect is attempted, so a later purchase
                // needs a new intent that calls setupBillingClient again.
                Log.i(TAG, "Failed");
            }
        });
    }


    /**
     * ### findIds
     * Contains All Views initializing & object creations.
     * e.g. initializing Layout, creating objects.
     */
    void findIds() {
        llPermissionContainer = findViewById(R.id.llPermissionContainer);
        llPermissionItems = findViewById(R.id.llPermissionItems);
        mrcEventList = findViewById(R.id.rcEventList);
        mrlNoRuleView = findViewById(R.id.rlNoRuleView);
        moBackgroud = findViewById(R.id.img_backgroud);
        moFabAddRule = findViewById(R.id.fabAddRule);
        moBtnGetPermission = findViewById(R.id.btnGetPermission);
        moBtnPayment = findViewById(R.id.btnPayment);
        moLlMainWarningLayout = findViewById(R.id.llMainWarningLayout);
        moLlPermissionWarning = findViewById(R.id.llPermissionWarning);
        moLlgetPermission = findViewById(R.id.llgetPermission);
        moLlRulesOffWarning = findViewById(R.id.llRulesOffWarning);
        mTvEmail = findViewById(R.id.tvEmail);
        moTblDeleteList = new ArrayList<>();
        // The database and preference managers created here are used by setupView, onResume and
        // the sign-in handlers, so findIds must run before onResume.
        moDatabaseManager = new DatabaseManager(this);
        moDatabaseManagerRealm = new DatabaseManagerRealm(this);

        moSharedPreferenceManager = new SharedPreferenceManager(this);
        // The stored notification SMS and mail texts are reset to empty on every create.
        moSharedPreferenceManager.setNotificationSMSText("");
        moSharedPreferenceManager.setNotificationMailText("");

        moMessageInfos = new ArrayList<>();

        // This client requests an ID token and email. It is used by the email setup dialog and by
        // logout, and onNewIntent may replace it.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_key)) // Android OAuth Client ID
                .requestEmail()
                .build());

        onClicks();
    }


    /**
     * ### onClicks
     * Sets On Click Listeners.
     */
    void onClicks() {
        // Only the add-event row goes through onClick; the floating button gets its own listener
        // in setupView.
        findViewById(R.id.rlAddEvent).setOnClickListener(this);
    }


    /**
     * ### setUpView
     * Loads the rules and updates the UI depending on whether rules are available.
     */
    void setupView() {
        // The old list is emptied and then replaced by the freshly loaded one, so nothing from the
        // previous load remains.
        moMessageInfosRealm.clear();

        moMessageInfosRealm = moDatabaseManagerRealm.getAllDetail();
        // When the Realm manager reports SMS error data, Common.CSVFileReaderCall is run against
        // this activity.
        if(moDatabaseManagerRealm.checkSmsErrorData()){
            Common.CSVFileReaderCall(this);
        }
        // Rebuilds the options menu so onCreateOptionsMenu can decide again, from the new list
        // size, whether to show the delete item.
        invalidateOptionsMenu();
        if (moMessageInfosRealm.size() > 0) {
            int totalRuleActive = 0;
            for (int i = 0; i < moMessageInfosRealm.size(); i++) {
                // The code counts rules whose getInRuleActive() is 0 as active. Flags 1,1,1 give 0
                // active and show the rules-off warning; 0,1,1 give 1 and hide it. With no rules,
                // the warning keeps its previous visibility.
                if (moMessageInfosRealm.get(i).getInRuleActive() == 0) {
                    totalRuleActive++;
                }
            }
            if (totalRuleActive == 0) {
                moLlRulesOffWarning.setVisibility(View.VISIBLE);
            } else {
                moLlRulesOffWarning.setVisibility(View.GONE);
            }
        }

        moFabAddRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button checks the battery exemption first, with redirect allowed,
                // and then requests the build-dependent permissions. The add-event row does the
                // same two steps in the opposite order.
                checkBatteryOptimizations(true);

                if (Log.BUILD == Log.Build.Debug) {
                    checkStoragePermission();
                } else {
                    checkStoragePermissionPhoneStateOnly();
                }
            }
        });

        // With no rules, both the list and the floating button are hidden, leaving only the empty
        // view and its background image.
        if (moMessageInfosRealm.size() == 0) {
            mrcEventList.setVisibility(View.GONE);
            moFabAddRule.setVisibility(View.GONE);
            mrlNoRuleView.setVisibility(View.VISIBLE);
            moBackgroud.setVisibility(View.VISIBLE);
        } else {
            mrlNoRuleView.setVisibility(View.GONE);
            moBackgroud.setVisibility(View.GONE);
            mrcEventList.setVisibility(View.VISIBLE);
            moFabAddRule.setVisibility(View.VISIBLE);

            // The adapter receives a live RealmResults of every tblRules row together with the
            // loaded list. Its last argument is false here and true for the delete menu action.
            Realm realmInstance = RealmHelper.openRealm();
            RealmResults<tblRules> validRules = realmInstance.where(tblRules.class).findAll();

            moRuleListAdapter = new RuleListRealmAdapter(validRules, this, moMessageInfosRealm, false);
            mrcEventList.setLayoutManager(new LinearLayoutManager(this));
            mrcEventList.setAdapter(moRuleListAdapter);

        }
        moLayoutManager = new LinearLayoutManager(this);
        // Both params copy the list's current layout params, and only the bottom margin differs
        // between them.
        moMLPWithMargin = new RelativeLayout.LayoutParams(mrcEventList.getLayoutParams());
        moMLPWithoutMargin = new RelativeLayout.LayoutParams(mrcEventList.getLayoutParams());

        moMLPWithMargin.setMargins(0, 0, 0, 180);
        moMLPWithoutMargin.setMargins(0, 0, 0, 0);
        // MyService is started on every refresh; if it is already running, this just delivers
        // another start command to it.
        startService(new Intent(this, MyService.class));
    }


    /**
     * Inflates the options menu; the delete item is shown only when rules exist.
     *
     * @param menu MENU
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Delete is offered only while rules exist. setupView's invalidateOptionsMenu brings the
        // menu back here after each reload.
        if (moMessageInfosRealm.size() > 0) {
            MenuItem menuItem = menu.findItem(R.id.action_delete);
            menuItem.setVisible(true);
        } else {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_us:
                String[] TO = {"support@vendor.example"};
                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The
                // resolveActivity check skips the launch when none is installed, which avoids
                // ActivityNotFoundException.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Easy SMS forwarder Support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                }
                break;
            case R.id.action_terms_condition:
                Intent loIntent = new Intent(this, TermsAndConditionsActivity.class);
                // TermsAndConditionsActivity receives IsFromRegistration set to true, even though
                // it is opened from the menu here.
                loIntent.putExtra("IsFromRegistration", true);
                startActivity(loIntent);
                break;
            case R.id.action_rate_us:
                dialogRateApp();
                break;
            case R.id.action_logout:
                googleLogout();
                break;
            case R.id.action_troubleshoot:
                Intent loIntentLog = new Intent(this, TroubleshootActivity.class);
                startActivity(loIntentLog);
                break;
            case R.id.action_delete:
                // Delete mode rebuilds the adapter over all rules with its last argument true and
                // reuses the layout manager that setupView created.
                Realm realmInstance = RealmHelper.openRealm();
                RealmResults<tblRules> validRules = realmInstance.where(tblRules.class).findAll();

                moRuleListAdapter = new RuleListRealmAdapter(validRules, this, moMessageInfosRealm, true);
                mrcEventList.setLayoutManager(moLayoutManager);
                mrcEventList.setAdapter(moRuleListAdapter);
                break;
            case R.id.action_email:
                Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
                break;
        }
        // Every branch falls through to the superclass, which decides the returned value.
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onResume registered.
        unregisterReceiver(updateUiReceiver);
        super.onDestroy();
    }

    void gotoAddRule() {
        // Set before the launch, so the onResume that runs on return does not redirect here again.
        mbAddRuleOpened = true;
        startService(new Intent(this, MyService.class));
        Intent intent = new Intent(this, AddRuleActivity.class);
        // The current rule count goes along as stRuleTotal.
        intent.putExtra("stRuleTotal", moMessageInfosRealm.size());
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAddEvent:
                // The add-event row requests permissions first and then runs the battery check
                // with redirect allowed.
                if (Log.BUILD == Log.Build.Debug) {
                    checkStoragePermission();
                } else {
                    checkStoragePermissionPhoneStateOnly();
                }
                checkBatteryOptimizations(true);
                break;
        }
    }
    /**
     * ### dialogRateApp
     * This Dialog is used for displaying the app rating.
     */
    public void dialogRateApp() {
        final AlertDialog loDialog;
        // Both buttons stop the dialog from appearing again: Later clears the preference directly,
        // and Rate now does it inside rateThisApp. Because the dialog is not cancelable, one of
        // them must be pressed.
        AlertDialog.Builder loBuilder = new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.rate_this_app))
                .setMessage(getString(R.string.rate_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        moSharedPreferenceManager.setRateAPPShow(false);
                    }
                })
                .setNegativeButton(getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rateThisApp();
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });
        loDialog = loBuilder.create();
        loDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only after the dialog is shown, so the positive button's colour is
                // set in the show listener.
                loDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_color));
            }
        });
        loDialog.show();
    }

    /**
     * ### rateThisApp
     * User can redirect to play store for rate the app.
     */
    private void rateThisApp() {
        // The market: scheme opens the store app's page for this package. Without a store app the
        // toast appears, and the rating prompt is turned off in both cases.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(HomeActivity.this, " unable to find find app", Toast.LENGTH_LONG).show();
        }
        moSharedPreferenceManager.setRateAPPShow(false);
    }

    @Override
    public void onBackPressed() {
        // The first press sets the flag, shows a toast and posts a reset after 2000 ms. A second
        // press within those 2 s calls finishAffinity, which closes every activity of this task's
        // affinity.
        if (mbDoubleBackToExitPressedOnce) {
            finishAffinity();
        } else {
            mbDoubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.exit_app_msg), Toast.LENGTH_SHORT).show();
            new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> mbDoubleBackToExitPressedOnce = false, 2000);
        }
    }

    // The next methods are used to check the permissions of an Android app, specifically for storage,
    // SMS, and contacts.
    public boolean checkStoragePermission() {
        // Requests all five permissions together under request code 1. onRequestPermissionsResult
        // reads the results by position in this same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Only checks, never requests. On versions before Android 6.0, install-time grants make it
     * return true.
     */
    public boolean checkSMSPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                    checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                return true;

            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The release-build set: contacts and both SMS permissions, requested together under request
     * code 1.
     */
    public boolean checkStoragePermissionPhoneStateOnly() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{
                        Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_SMS}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * ### onRequestPermissionsResult
     * Runtime Permissions; requests again while any permission is denied and a rationale may be shown.
     *
     * @param requestCode  Request Code
     * @param permissions  Permission e.g. Read contact,read sms or others they defined in manifest
     * @param grantResults PERMISSION GRANTED OR NOT
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Log.BUILD == Log.Build.Debug) {
            // The length guards skip this handling for short result arrays. An interrupted request
            // can return an empty array, and the one- or two-permission requests from the cards
            // fail these checks, so those only refresh the warnings.
            if (grantResults.length >= 5) {
                boolean lbWriteExternalPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean lbReadExternalPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean lbReadContactPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                boolean lbReadSMSPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                boolean lbSendSMSPermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                Log.i(TAG, "lbWriteExternalPermission:" + lbWriteExternalPermission);
                Log.i(TAG, "lbReadExternalPermission:" + lbReadExternalPermission);
                Log.i(TAG, "lbReadContactPermission:" + lbReadContactPermission);
                Log.i(TAG, "lbReadSMSPermission:" + lbReadSMSPermission);
                Log.i(TAG, "lbSendSMSPermission:" + lbSendSMSPermission);
                if (!lbWriteExternalPermission || !lbReadExternalPermission || !lbReadContactPermission ||
                        !lbReadSMSPermission || !lbSendSMSPermission) {
                    // A re-request follows only while at least one permission can still show a
                    // rationale. Once the user has blocked them for good, no request is repeated
                    // from here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {

                        checkStoragePermission();
                    }
                }
            }
        } else {
            if (grantResults.length >= 3) {
                boolean isReadContactsGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean isSendSmsGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean isReadSmsGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                if (!isReadContactsGranted || !isSendSmsGranted || !isReadSmsGranted) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)){

                        // The release path mirrors the debug one but covers only contacts and SMS,
                        // the order in which checkStoragePermissionPhoneStateOnly requests them.
                        checkStoragePermissionPhoneStateOnly();
                    }
                }

            }
        }
        // The cards are rebuilt after every permission result, whatever the request code.
        setupPermissionWarnings();
    }

    /* Helpers that check permissions and build the missing-permission warning list. */
    private boolean hasSmsPermission() {
        // Both READ_SMS and SEND_SMS must be granted; one alone still counts as missing.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void setupPermissionWarnings() {

        // Old cards are removed first, so repeated calls from onResume and permission results do
        // not duplicate them.
        llPermissionItems.removeAllViews();

        boolean missing = false;

        if (!hasSmsPermission()) {
            missing = true;
            addPermissionItem(
                    R.drawable.message,
                    getResources().getString(R.string.read_send_sms),
                    getResources().getString(R.string.read_send_sms_desc),
                    new String[]{
                            Manifest.permission.READ_SMS,
                            Manifest.permission.SEND_SMS
                    }
            );
        }

        if (!hasContactPermission()) {
            missing = true;
            addPermissionItem(
                    R.drawable.contact,
                    getResources().getString(R.string.access_contact),
                    getResources().getString(R.string.access_contact_desc),
                    new String[]{
                            Manifest.permission.READ_CONTACTS
                    }
            );
        }

        if (!isNotificationServiceEnabled(this)) {
            missing = true;
            addNotificationPermissionItem();
        }

        // Cards appear in the order SMS, contacts, notification access, and the whole container
        // hides when none is missing.
        llPermissionContainer.setVisibility(missing ? View.VISIBLE : View.GONE);
    }

    private void addPermissionItem(
            int iconRes,
            String title,
            String desc,
            String[] permissions
    ) {

        View itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_permission, llPermissionItems, false);

        ImageView imgIcon = itemView.findViewById(R.id.imgIcon);
        TextView txtTitle = itemView.findViewById(R.id.txtTitle);
        TextView txtDesc = itemView.findViewById(R.id.txtDesc);
        Button btnGrant = itemView.findViewById(R.id.btnGrant);

        imgIcon.setImageResource(iconRes);
        txtTitle.setText(title);
        txtDesc.setText(desc);

        btnGrant.setOnClickListener(v -> {

            // Permanently denied check
            boolean permanentlyDenied = false;
            // A permission counts as permanently denied when it is not granted and no rationale
            // may be shown. One such permission is enough to send the user to app settings instead
            // of the system dialog.
            for (String p : permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)
                        && ActivityCompat.checkSelfPermission(this, p)
                        != PackageManager.PERMISSION_GRANTED) {
                    permanentlyDenied = true;
                    break;
                }
            }

            if (permanentlyDenied) {
                openAppSettings();
            } else {
                // Request code 1001 routes the result to onRequestPermissionsResult, which
                // refreshes the cards.
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        1001
                );
            }
        });

        llPermissionItems.addView(itemView);
    }

    private void addNotificationPermissionItem() {

        View itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_permission, llPermissionItems, false);

        ImageView imgIcon = itemView.findViewById(R.id.imgIcon);
        TextView txtTitle = itemView.findViewById(R.id.txtTitle);
        TextView txtDesc = itemView.findViewById(R.id.txtDesc);
        Button btnGrant = itemView.findViewById(R.id.btnGrant);

        imgIcon.setImageResource(R.drawable.ic_notification);
        txtTitle.setText(R.string.read_notification);
        txtDesc.setText(R.string.read_notification_desc);

        // Notification access cannot be requested at runtime, so this card only opens the listener
        // settings screen. onResume rebuilds the cards on return.
        btnGrant.setOnClickListener(v -> startActivity(
                new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS)
        ));

        llPermissionItems.addView(itemView);
    }

    private void openAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        );
        // Uri.fromParts builds the package URI that points the app-details screen at this app.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Dialog open, user redirect to setting and get require permission.
     */
    public void showPermissionDialog() {
        // The previous permission dialog is closed first, so only one copy is ever showing.
        if (moPermissionDialog != null)
            moPermissionDialog.dismiss();

        moPermissionDialog = new AlertDialog.Builder(HomeActivity.this, R.style.AlertDialogTheme)
                .setMessage("This app needs permissions to run. Enable by going to Settings > Apps > Easy SMS Forwarder > Permissions > Enable all.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToSetting();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Redirect to App info screen for setting
     */
    void goToSetting() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result returns under REQUEST_APP_SETTINGS, which onActivityResult uses to re-run the
        // permission check.
        startActivityForResult(i, REQUEST_APP_SETTINGS);
    }

    @Override
    /* Called when rules are deleted; updates the empty view, FAB and menu. */
    public void onDelete(ArrayList<tblRules> foRuleList) {
        // The visibility below follows the size of moMessageInfosRealm, not the list passed in by
        // the adapter.
        moTblDeleteList = foRuleList;
        Log.i(TAG, "foRuleList: onDelete: " + foRuleList.size());
        Toast.makeText(this, getString(R.string.rule_deleted), Toast.LENGTH_SHORT).show();
        if (moMessageInfosRealm.size() == 0) {
            mrlNoRuleView.setVisibility(View.VISIBLE);
            moBackgroud.setVisibility(View.VISIBLE);
            moFabAddRule.setVisibility(View.GONE);
            moLlRulesOffWarning.setVisibility(View.GONE);
            moLlPermissionWarning.setVisibility(View.GONE);
            invalidateOptionsMenu();
        } else {
            mrlNoRuleView.setVisibility(View.GONE);
            moBackgroud.setVisibility(View.GONE);
            moFabAddRule.setVisibility(View.VISIBLE);
            invalidateOptionsMenu();
        }
    }

    @Override
    /* Called when rules are enabled or disabled; shows the warning when no rule is active. */
    public void onDisable(ArrayList<tblRules> loActiveRuleList) {
        int liActiveRuleCount = 0;
        // Counting happens only when both lists are non-empty. Otherwise the warning keeps its
        // visibility and the logged count is 0.
        if (moMessageInfosRealm.size() > 0) {
            if (loActiveRuleList.size() > 0) {
                for (int i = 0; i < moMessageInfosRealm.size(); i++) {
                    if (moMessageInfosRealm.get(i).getInRuleActive() == 0) {
                        liActiveRuleCount++;
                    }
                }
                if (liActiveRuleCount == 0) {
                    moLlRulesOffWarning.setVisibility(View.VISIBLE);
                } else {
                    moLlRulesOffWarning.setVisibility(View.GONE);
                }
            }
        }
        Log.i(TAG, "liActiveRuleCount: " + liActiveRuleCount);
    }



    @Override
    /* Acknowledges a successful purchase and marks the user as paid; otherwise clears the paid flag. */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the first purchase in the list is examined. A pending purchase returns here
            // without changing the paid flag.
            Purchase loPurchase = purchases.get(0);
            if (loPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.i(TAG, "purchaseState: " + loPurchase.getPurchaseState());
                return;
            }
            // The purchase is acknowledged asynchronously, and the paid flag is set without
            // waiting for that result.
            acknowledgePurchase(loPurchase.getPurchaseToken());
            Log.i(TAG, "purchases.get(i).getSku(): " + purchases.get(0).getSkus());
            moSharedPreferenceManager.setPaid(true);
            // Expiration date is set to 30 days from now.
            Date now = Calendar.getInstance().getTime();
            Calendar mcal = Calendar.getInstance();
            mcal.setTime(now);
            mcal.add(Calendar.DATE, 30);
            Date newTime = mcal.getTime();
            moSharedPreferenceManager.setExpireDate(String.valueOf(newTime));

            Log.i(TAG, "ExpirationDate: " + moSharedPreferenceManager.getExpireDate());

        } else {
            // Every other outcome, including a user cancel, an error, or OK with a null list,
            // clears the paid flag.
            moSharedPreferenceManager.setPaid(false);
        }
    }

    /* Acknowledges a purchase through the Google Play Billing Library. */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The response is only logged, so a failed acknowledgement does not change the paid flag
        // set above.
        moBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Handle the result of the acknowledgement here
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.i(TAG, "debugMessage: " + debugMessage);
                Log.i(TAG, "responseCode: " + responseCode);
            }
        });
    }

    /* Queries the subscription SKUs and launches the billing flow for the configured product. */
    private void loadAllSKUs(final String productName) {
        // A query runs only once the client is connected. When it is not ready, the call just
        // logs.
        if (moBillingClient.isReady()) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(moSkuList)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            moBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    // Process the result.
                    Log.i(TAG, "skuDetailsList.size(): " + skuDetailsList.size());
                    if (skuDetailsList.size() > 0) {
                        Log.i(TAG, "skuDetailsList.getSKU(): " + skuDetailsList.get(0).getSku());
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            // A flow launches for each returned SKU whose id equals product_id.
                            // With a one-item moSkuList, that is at most one flow.
                            if (skuDetailsList.get(i).getSku().equals(getString(R.string.product_id))) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(i))
                                        .build();
                                moBillingClient.launchBillingFlow(HomeActivity.this, flowParams);
                            }
                        }
                    } else {
                        // An empty result tells the user that no plan is available and launches
                        // nothing.
                        Toast.makeText(HomeActivity.this, "No subscription plans available.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            Log.i(TAG, "else....:");
        }
    }

    private void dialogPermissionForAndroid11(){
    }
}
