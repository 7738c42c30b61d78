/*
 * Robolectric tests for start-up and onboarding: the app-level setup present at launch, splash
 * routing, and the information, agreement, permission approval and terms screens. Splash chooses
 * its target from prefs flags, and the tests set those flags one at a time to walk the route. Each
 * screen's buttons are checked by the intent they start, read back in order through nextStarted,
 * or by whether the activity finishes.
 */
package com.dranorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.dranorio.manager.RealmHelper;
import com.dranorio.manager.RealmMigrationManager;
import com.dranorio.utils.DatabaseManagerRealm;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnboardingTest extends AppTestSupport {

    @Test
    public void launchSetsUpTheDatabaseAndCrashHandlerAndOpensSignInForANewUser() {
        // The crash handler and the Realm path are checked before any activity is launched in this
        // test. The database file lives in the app's files directory under DATABASE_NAME.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AppUncaughtExceptionHandler);
        assertEquals(new File(app.getFilesDir(), DatabaseManagerRealm.DATABASE_NAME).getAbsolutePath(),
                RealmHelper.getConfiguration().getPath());
        // With no account name stored, splash finishes and sends the user to Google sign-in.
        assertTrue(launch(SplashScreen.class).isFinishing());
        assertEquals(GoogleSignInActivity.class.getName(), nextStarted());
    }

    @Test
    public void splashOpensTheFirstStepNotDone() {
        // Each launch reads the flags again, so setting one more moves the route one step: account
        // set leads to information, info read to agreement, agreement to terms, and agree to home.
        prefs.setAccountName("user@example.com");
        launch(SplashScreen.class);
        assertEquals(InformationActivity.class.getName(), nextStarted());
        prefs.setInfoRead(true);
        launch(SplashScreen.class);
        assertEquals(AgreementActivity.class.getName(), nextStarted());
        prefs.setAgreement(true);
        launch(SplashScreen.class);
        assertEquals(TermsAndConditionsActivity.class.getName(), nextStarted());
        prefs.setAgree(true);
        launch(SplashScreen.class);
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void informationMarksReadAndLeadsBackOrOn() {
        // Launching the information screen is enough to set the info-read flag; Prev goes back to
        // sign-in and Done goes on to permission approval.
        InformationActivity info = launch(InformationActivity.class);
        assertTrue(prefs.getInfoRead());
        click(info, R.id.btnPrev);
        assertEquals(GoogleSignInActivity.class.getName(), nextStarted());
        click(info, R.id.btnDone);
        assertEquals(PermissionApprovalActivity.class.getName(), nextStarted());
    }

    @Test
    public void agreementAsksBeforeOpeningPermissionsAndCancelCloses() {
        AgreementActivity agreement = launch(AgreementActivity.class);
        // OK starts nothing by itself; the dialog's negative button is the one that continues to
        // permission approval, after idle() lets its work run.
        click(agreement, R.id.btnOk);
        assertNull(nextStarted());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PermissionApprovalActivity.class.getName(), nextStarted());
        click(agreement, R.id.btnCancel);
        assertTrue(agreement.isFinishing());
    }

    @Test
    public void permissionApprovalAsksAndContinuesToTermsOrHome() {
        PermissionApprovalActivity approval = launch(PermissionApprovalActivity.class);
        // On launch the screen requests all three permissions in one call and lists one row for
        // each.
        assertEquals(3, shadowOf(approval).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(3, ((android.widget.LinearLayout) approval.findViewById(R.id.llPermissionItems)).getChildCount());

        grantAll();
        // The callback is invoked by hand with request code 1002 and empty arrays. The rows still
        // empty out after grantAll, so the list is rebuilt from the current permission state, not
        // from the arrays.
        approval.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertEquals(0, ((android.widget.LinearLayout) approval.findViewById(R.id.llPermissionItems)).getChildCount());

        // Continue sets the agreement flag, then opens terms while agree is unset, or goes
        // straight home once it is true.
        click(approval, R.id.btnContinue);
        assertTrue(prefs.getAgreement());
        assertEquals(TermsAndConditionsActivity.class.getName(), nextStarted());
        prefs.setAgree(true);
        click(approval, R.id.btnContinue);
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void refusedPermissionStaysOfferedWithItsGrantButton() {
        PermissionApprovalActivity approval = launch(PermissionApprovalActivity.class);
        // With nothing granted, the same empty callback keeps all three rows. The first row's
        // grant button asks again for two permissions and the screen stays open.
        approval.onRequestPermissionsResult(1002, new String[0], new int[0]);
        android.widget.LinearLayout items = approval.findViewById(R.id.llPermissionItems);
        assertEquals(3, items.getChildCount());
        items.getChildAt(0).findViewById(R.id.btnGrant).performClick();
        assertEquals(2, shadowOf(approval).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(approval.isFinishing());
    }

    @Test
    public void termsAgreeOpensHomeAndDoNotAgreeAsksThenCloses() {
        TermsAndConditionsActivity terms = launch(TermsAndConditionsActivity.class);
        // Agree stores the flag and opens home. Do Not Agree asks first, and the dialog's negative
        // button closes the terms screen.
        click(terms, R.id.btnAgree);
        assertTrue(prefs.isAgree());
        assertEquals(HomeActivity.class.getName(), nextStarted());

        click(terms, R.id.btnDoNotAgree);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void termsFromTheMenuHaveNoFooter() {
        // Opened with IsFromRegistration=true, as the home menu does, the screen hides the agree
        // footer and shows txtend instead.
        TermsAndConditionsActivity terms = launch(TermsAndConditionsActivity.class,
                new android.content.Intent(app, TermsAndConditionsActivity.class).putExtra("IsFromRegistration", true));
        assertFalse(terms.findViewById(R.id.btnAgree).isShown());
        assertEquals(View.VISIBLE, terms.findViewById(R.id.txtend).getVisibility());
    }
}
