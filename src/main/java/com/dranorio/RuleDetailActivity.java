/*
 * Shows the details of one forwarding rule, passed in through the launching intent, as two tabs: a
 * profile fragment and a log fragment that receive the same argument bundle. onCreate reads the
 * intent extras into fields first, then builds the tabs and the toolbar from them. The log
 * fragment reports its message count back through onFragmentInteraction, which relabels the log
 * tab. The options menu covers rating, contact, terms, troubleshooting, email setup and logout;
 * email setup, sign-in results and logout share the mGoogleSignInClient field and the stored
 * account name. The SMS and contact permissions are checked again each time the screen starts.
 */
package com.dranorio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.dranorio.adapters.RuleDetailAdapter;
import com.dranorio.fragments.RuleHistory;
import com.dranorio.fragments.RuleProfile;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.utils.Common;
import com.dranorio.utils.GetTokenAndSendEmail;
import com.dranorio.worker.BackupAlarmReceiver;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

/**
 * Acts as its own click listener for the back image and as the log fragment's listener for message
 * counts.
 */
public class RuleDetailActivity extends AppCompatActivity implements View.OnClickListener, RuleHistory.OnFragmentInteractionListener {
    TabLayout mTabRuleDetail;
    ViewPager mVpRuleDetail;
    RuleDetailAdapter loRuleDetailAdapter;
    ImageView mimgBackRuleDetail;
    RelativeLayout mrlMessageCount;
    TextView mtxtRuleMessageCount;
    /**
     * Rule values copied from the intent in findIds; a missing extra gives 0, or 2 for the SIM
     * slot.
     */
    int miRuleId, miruleSimSlot, miRuleCount, miRuleIsActive;
    SharedPreferenceManager moSharedPreferenceManager;
    /**
     * String rule values from the intent; any of them stays null when its extra is absent, and it
     * is passed on that way in the fragment bundle.
     */
    String mstRuleName, mstRuleFromNumber, mstRuleFilterWord, mstRuleToNumber, msEmail, mstRuleFromName, mstRuleToName;

    /** The Constant MULTIPLE_PERMISSIONS. */
    //PERMISSION
    public static final int MULTIPLE_PERMISSIONS = 10;
    /** The permissions. */
    String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
    };
    /**
     * Request code matched in onActivityResult to hand a sign-in result to handleSignInResult.
     */
    private int RC_SIGN_IN = 123;
    /**
     * Set by the email menu item with an ID token and email request, or by googleLogout with the
     * drive.file scope when it is still null; once set, googleLogout and handleSignInResult reuse
     * it.
     */
    GoogleSignInClient mGoogleSignInClient;

    /**
     * Kept after a successful sign-in; it holds the gmail.send scope and the signed-in account
     * name.
     */
    GoogleAccountCredential credential;

    @Override
    protected void onResume() {
        super.onResume();
        Common.hideSoftKeyboardOnLoad(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the system permission prompt checks again, and a
        // permission still missing is requested again.
        checkPermission();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_deatail);


        // Must run before setupTabViews and the title choice, because it fills the rule fields
        // from the intent that both of them read.
        findIds();
        setupTabViews();
        // A missing or empty rule name falls back to the generic edit-rule title.
        if(!TextUtils.isEmpty(mstRuleName)){
            setupToolbar(mstRuleName);
        }else{
            setupToolbar(getString(R.string.edit_rule_title));
        }
    }

    //CHECK PERMISSION STATUS...
    void checkPermission()
    {
        // Below API 23 permissions are granted at install time, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= 23)
        {

            if (RuleDetailActivity.hasPermissions(RuleDetailActivity.this, PERMISSIONS)) {
            }
            else {
                // The answer arrives in onRequestPermissionsResult with MULTIPLE_PERMISSIONS as
                // the request code.
                ActivityCompat.requestPermissions(RuleDetailActivity.this, PERMISSIONS, MULTIPLE_PERMISSIONS);
            }
        }
    }
    /**
     * Installs the layout's toolbar as the action bar and routes the custom navigation button to
     * the back handling; an empty title hides the title view and makes the toolbar background
     * transparent.
     */
    public void setupToolbar(String str) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton mbtnBack = findViewById(R.id.navigationicon);
        mbtnBack.setImageResource(R.drawable.ic_back);

        mbtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView moToolTitle = findViewById(R.id.toolbar_title);

        if (!TextUtils.isEmpty(str)) {
            moToolTitle.setText(str);
            moToolTitle.setVisibility(View.VISIBLE);
        } else {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            moToolTitle.setVisibility(View.GONE);

        }
    }
    /**
     * Returns false at the first permission that is not granted; a null context, a null array or
     * an empty array all give true, for example hasPermissions(ctx) with no names.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reuses the home menu and hides its delete action on this screen.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem loDeleteItem = menu.findItem(R.id.action_delete);
        loDeleteItem.setVisible(false);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item still reaches the super call below, whose result is returned.
        switch(item.getItemId()) {

            case R.id.action_rate_us:
                dialogRateApp();
                break;

            case R.id.action_logout:
                googleLogout();
                break;

            case R.id.action_contact_us:
                Intent intentContact = new Intent(Intent.ACTION_SENDTO);
                intentContact.setData(Uri.parse("mailto:")); // only email apps should handle this
                intentContact.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
                intentContact.putExtra(Intent.EXTRA_SUBJECT, "Easy SMS forwarder Support");
                intentContact.putExtra(Intent.EXTRA_TEXT, "");
                // If no app resolves the mailto intent, the tap does nothing instead of throwing.
                if (intentContact.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentContact);
                }
                break;

            case R.id.action_terms_condition:
                Intent loIntent = new Intent(RuleDetailActivity.this, TermsAndConditionsActivity.class);
                // Tells the terms screen to load its layout without the agree footer.
                loIntent.putExtra("IsFromRegistration", true);
                startActivity(loIntent);
                break;

            case R.id.action_troubleshoot:
                startActivity(new Intent(RuleDetailActivity.this, TroubleshootActivity.class));
                break;

            case R.id.action_email:
                // This client asks for an ID token and the email address. It replaces any client
                // stored earlier, so a later logout signs out through it.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.google_key))
                        .requestEmail()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public void dialogRateApp() {
        // Only the two buttons close this dialog, because it is not cancelable; both of them turn
        // off the rate-app prompt flag, the Rate now button doing it through rateThisApp.
        final Dialog loAlertDialog = new Dialog(this);

        loAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loAlertDialog.setContentView(R.layout.dialog_rate_app);
        loAlertDialog.setTitle(null);
        loAlertDialog.setCancelable(false);


        Button btnLater = loAlertDialog.findViewById(R.id.btnLater);
        Button btnRateNow= loAlertDialog.findViewById(R.id.btnRateNow);
        btnLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loAlertDialog.dismiss();
                moSharedPreferenceManager.setRateAPPShow(false);
            }
        });

        btnRateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateThisApp();
                loAlertDialog.dismiss();
            }
        });

        // Skipped while the activity is finishing, because showing a dialog on a closing
        // activity's window can fail.
        if(!isFinishing())
        {
            loAlertDialog.show();
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = loAlertDialog.  getWindow();
        // Copies the current window attributes so that only the width, height and gravity change:
        // full width, content height, centred.
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // The grant results go to Common.verifyPermissions; any other request code is
                // ignored.
                Common.verifyPermissions(grantResults);
                break;
            default:
                break;
        }
    }
    private void rateThisApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
        // Cleared even when no market app was found, so the prompt is turned off either way.
        moSharedPreferenceManager.setRateAPPShow(false);
    }


    void findIds() {
        mTabRuleDetail = findViewById(R.id.tabRuleDetail);
        mVpRuleDetail = findViewById(R.id.vpRuleDetail);
        mimgBackRuleDetail = findViewById(R.id.imgBackRuleDetail);
        mrlMessageCount = findViewById(R.id.rlMessageCount);
        mtxtRuleMessageCount = findViewById(R.id.txtRuleMessageCount);

        Intent loIntent = getIntent();
        moSharedPreferenceManager=new SharedPreferenceManager(this);

        if (loIntent != null) {
            // Defaults are 0 for the id, the count and the active state, and 2 for the SIM slot;
            // missing strings stay null.
            miRuleId = loIntent.getIntExtra("ruleId", 0);

            mstRuleName = loIntent.getStringExtra("ruleName");
            mstRuleFromNumber = loIntent.getStringExtra("ruleFromNum");
            mstRuleFromName = loIntent.getStringExtra("ruleFromName");
            mstRuleToName = loIntent.getStringExtra("ruleToName");

            mstRuleFilterWord = loIntent.getStringExtra("ruleFilterWord");
            mstRuleToNumber = loIntent.getStringExtra("ruletoNum");
            miRuleCount = loIntent.getIntExtra("ruleCountMsg", 0);
            miruleSimSlot = loIntent.getIntExtra("ruleSimSlot", 2);
            miRuleIsActive = loIntent.getIntExtra("ruleActive", 0);
            msEmail=loIntent.getStringExtra("ruleEmail");
            Log.e("1.2",""+miruleSimSlot);
            Log.e("RuleDetailActivity","miRuleIsActive: "+miRuleIsActive);
        }

        // The click listener is attached here, right after the views have been looked up.
        onClicks();
    }

    void onClicks() {
        mimgBackRuleDetail.setOnClickListener(this);
    }

    void setupTabViews() {
        // One bundle object goes to both fragments, so the profile and log tabs see identical rule
        // values.
        loRuleDetailAdapter = new RuleDetailAdapter(getSupportFragmentManager());
        Bundle loBundle = new Bundle();
        loBundle.putInt("ruleId", miRuleId);
        loBundle.putInt("ruleCount", miRuleCount);
        loBundle.putString("ruleFromNumber", mstRuleFromNumber);
        loBundle.putString("ruleFilterWord", mstRuleFilterWord);
        loBundle.putString("ruleToNumber", mstRuleToNumber);
        loBundle.putString("ruleName", mstRuleName);
        loBundle.putString("ruleFromName", mstRuleFromName);
        loBundle.putString("ruleToName", mstRuleToName);
        loBundle.putInt("ruleSimSlot", miruleSimSlot);
        loBundle.putInt("ruleActive", miRuleIsActive);
        loBundle.putString("ruleEmail", msEmail);


        RuleProfile loRuleprofile = new RuleProfile();
        RuleHistory loRuleHistory = new RuleHistory();

        loRuleprofile.setArguments(loBundle);
        loRuleHistory.setArguments(loBundle);

        // The order fixes the tab positions: profile is tab 0 and log is tab 1, which
        // onFragmentInteraction relies on.
        loRuleDetailAdapter.addFragments(loRuleprofile, "RULE PROFILE");
        loRuleDetailAdapter.addFragments(loRuleHistory, "LOG");

        mVpRuleDetail.setAdapter(loRuleDetailAdapter);
        // Tabs are created from the adapter's titles; the tab strip is the TabLayout's first
        // child, cast to LinearLayout to turn its dividers off.
        mTabRuleDetail.setupWithViewPager(mVpRuleDetail);
        ((LinearLayout) mTabRuleDetail.getChildAt(0)).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

    }

    @Override
    public void onBackPressed() {
        // Pops and removes the fragments before finishing.
        clearStack();
        finish();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBackRuleDetail:
                // Opens the home screen on top of this one without finishing it.
                Intent intent = new Intent(RuleDetailActivity.this, HomeActivity.class);
                startActivity(intent);
                break;
        }
    }
    @Override
    public void onFragmentInteraction(String message) {

        // The message must not be null, because equals is called on it. For "5" the log tab reads
        // LOG(5), and for "0" it goes back to LOG; the count row is hidden in both cases.
        if(!message.equals("0")){
            mrlMessageCount.setVisibility(View.GONE);
            mtxtRuleMessageCount.setText("("+message+")");


            // Tab 1 is the log tab, the second one added in setupTabViews.
            if(mTabRuleDetail != null && loRuleDetailAdapter!=null) {
                TabLayout.Tab selectedTab = mTabRuleDetail.getTabAt(1);
                if(selectedTab!=null)
                    selectedTab.setText("LOG"+"("+message+")");
            }
        }
        else{
            mrlMessageCount.setVisibility(View.GONE);

            if(mTabRuleDetail != null && loRuleDetailAdapter!=null) {
                TabLayout.Tab selectedTab = mTabRuleDetail.getTabAt(1);
                if(selectedTab!=null)
                    selectedTab.setText("LOG");
            }
        }
    }

    private void googleLogout()
    {
        // The backup is requested before any sign-out step starts.
        Common.triggerImmediateBackup(this);
        if (mGoogleSignInClient == null)
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        // Revoke starts only after sign-out completes, and the local cleanup and the sign-in
        // screen follow only after revoke completes. Neither task's result is checked, so they run
        // whatever the outcome.
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            mGoogleSignInClient.revokeAccess().addOnCompleteListener(task2 -> {
                Common.clearGoogleDrivePrefs(this);
                moSharedPreferenceManager.clearAccountName();
                Common.clearBackupSchedulers(this);
                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
                Intent signInIntent = new Intent(this, GoogleSignInActivity.class);
                // Clearing the task removes this screen and every screen below it.
                signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(signInIntent);
            });
        });
    }
    /**
     * Runs the same sign-out and revoke chain as googleLogout, but stops the background backup
     * itself: it cancels the unique work named daily_realm_backup and the alarm aimed at
     * BackupAlarmReceiver.
     */
    private void googleLogoutOld() {
        if (mGoogleSignInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            com.dranorio.utils.Log.i("GoogleSignOut", "Signed out successfully");

            mGoogleSignInClient.revokeAccess().addOnCompleteListener(task2 -> {
                com.dranorio.utils.Log.i("GoogleSignOut", "Access revoked");

                // Clear preferences
                moSharedPreferenceManager.clearAccountName();

                // Cancel WorkManager backup
                WorkManager.getInstance(this)
                        .cancelUniqueWork("daily_realm_backup");

                // Cancel AlarmManager backup
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, BackupAlarmReceiver.class);
                // AlarmManager.cancel only matches an alarm whose PendingIntent equals this one,
                // meaning the same receiver intent and request code 0.
                PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pending);

                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();

                // Go to sign-in screen
                Intent signInIntent = new Intent(this, GoogleSignInActivity.class);
                signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(signInIntent);
            });
        });
    }

    public void clearStack() {
        // The count is read once, and then that many entries are popped synchronously.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if(backStackEntryCount>0)
        {
            for(int i = 0; i < backStackEntryCount; ++i) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }

        // Each removal is its own commit. Commits run asynchronously, so the fragment list keeps
        // its size while this loop walks it.
        if(getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0)
        {
            for (int i=0; i<getSupportFragmentManager().getFragments().size(); i++)
            {
                Fragment removeFragment=getSupportFragmentManager().getFragments().get(i);
                if(removeFragment!=null)
                {
                    getSupportFragmentManager().beginTransaction().remove(removeFragment).commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These are two independent checks; any other request code does nothing after the super
        // call.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        //requestCode 7894: send the test email
        if(requestCode == 7894)
        {
            GetTokenAndSendEmail.sendEmailWithToken(this, moSharedPreferenceManager.getAccountName(), getString(R.string.test_email_content) + Common.getSentByText(this),"", "", 0);
        }
    }
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, and that case only logs the
            // status code; a null account does nothing.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                // The credential carries only the gmail.send scope, for the signed-in email
                // address.
                credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/gmail.send"));
                credential.setSelectedAccountName(account.getEmail());
                moSharedPreferenceManager.setAccountName(account.getEmail());

                // The sent-by text is appended to the test content.
                GetTokenAndSendEmail.sendEmailWithToken(this, moSharedPreferenceManager.getAccountName(), getString(R.string.test_email_content) + Common.getSentByText(this),"", "", 0);
                // After the test email is requested, the setup dialog opens again with the stored
                // client.
                Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
            }
        } catch (ApiException e) {
            com.dranorio.utils.Log.i("DatabaseManagerRealm", "signInResult:failed code=" + e.getStatusCode());
        }
    }
}
