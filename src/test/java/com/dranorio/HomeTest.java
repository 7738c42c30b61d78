/*
 * Robolectric tests that drive the home screen and the rule detail screen: the rule list and its
 * refresh broadcast, the missing-permission panel, the notification-access and battery dialogs,
 * the options menus, the billing callback and back-button exit. Each test sets up prefs,
 * permissions and stored rules through the inherited helpers before it launches, because the list
 * reflects only what was stored at launch unless an update broadcast arrives. Started intents are
 * read back one at a time through nextStarted or the shadow queues, so the asserts follow the
 * order in which the activity fires them. Some tests clear the queue first to drop starts made
 * during launch.
 */
package com.dranorio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dranorio.utils.DatabaseManagerRealm;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestSupport {

    /**
     * Calls onboarded() before every launch so all home tests start from the same prefs state; the
     * intent parameter lets tests pass extras such as NotificationMessage, From or Log.
     */
    private HomeActivity home(Intent intent) {
        onboarded();
        return launch(HomeActivity.class, intent);
    }

    private HomeActivity home() {
        return home(new Intent(app, HomeActivity.class));
    }

    /**
     * Counts through the adapter rather than attached children, so the result does not depend on
     * the list having been measured or laid out.
     */
    private static int rows(HomeActivity home) {
        return ((RecyclerView) home.findViewById(R.id.rcEventList)).getAdapter().getItemCount();
    }

    @Test
    public void homeListsTheStoredRulesLoadsTheErrorTableAndRefreshesOnBroadcast() {
        // Permissions are granted so the missing-permission panel stays out of the way, and the
        // first rule is stored before launch so it is in the list from creation.
        grantAll();
        addRule("first", "", "", "5550000001", "");
        HomeActivity home = home();
        assertEquals(1, rows(home));
        assertEquals(View.GONE, home.findViewById(R.id.rlNoRuleView).getVisibility());
        assertFalse(new DatabaseManagerRealm(app).checkSmsErrorData());

        // The second rule and a history row for rule 1 are written after launch, so the list can
        // only show them once the update broadcast is handled; idle() lets the receiver run before
        // the rows are counted.
        addRule("second", "", "", "5550000002", "");
        new DatabaseManagerRealm(app).insertHistory(1, "forwarded", "1000", 1, "", 1, "");
        app.sendBroadcast(new Intent("com.pts.smsforwarder.homeactivity.updateui").putExtra("lbIsInsertHistory", true));
        idle();
        assertEquals(2, rows(home));
        RecyclerView list = home.findViewById(R.id.rcEventList);
        // Binds by hand on a fresh holder because the list was never laid out in this test; row 0
        // is rule 1, which has one history entry, so it reads "1 SMS Forwarded".
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("1 SMS Forwarded", ((TextView) row.itemView.findViewById(R.id.txtCount)).getText().toString());
        // Rebinding the same holder to row 1, which has no history, checks that binding itself
        // hides the count rather than leaving the earlier visible state.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.txtCount).getVisibility());
    }

    @Test
    public void withoutRulesTheEmptyViewShowsAndWithAllOffTheWarning() {
        // With no rule stored, the empty view replaces the list and the add button is hidden.
        grantAll();
        HomeActivity empty = home();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rlNoRuleView).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.fabAddRule).getVisibility());

        addRule("off", "", "", "5550000001", "");
        // updateRuleActivate(1, 1) switches rule 1 off; in RulesTest an inRuleActive of 1 goes
        // with a rule switched off. A new home() launch is needed because the first activity was
        // built before this rule existed.
        new DatabaseManagerRealm(app).updateRuleActivate(1, 1);
        assertEquals(View.VISIBLE, home().findViewById(R.id.llRulesOffWarning).getVisibility());
    }

    @Test
    public void missingPermissionsAreListedAndGrantAsksAgainOrOpensSettings() {
        // No grantAll here, so three permission rows are listed: row 0 covers the SMS pair and row
        // 2 notification access.
        HomeActivity home = home();
        LinearLayout items = home.findViewById(R.id.llPermissionItems);
        assertEquals(View.VISIBLE, home.findViewById(R.id.llPermissionContainer).getVisibility());
        assertEquals(3, items.getChildCount());

        // Without a rationale flag the grant button opens the app details settings. Once
        // Robolectric reports a rationale for READ_SMS and SEND_SMS, the same button requests both
        // again in one call, hence a length of two.
        items.getChildAt(0).findViewById(R.id.btnGrant).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        items.getChildAt(0).findViewById(R.id.btnGrant).performClick();
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestedPermissions.length);

        // Row 2 is not a runtime permission; its button opens the notification listener settings
        // by action string.
        items.getChildAt(2).findViewById(R.id.btnGrant).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted());
    }

    @Test
    public void notificationAccessDialogOpensTheSettingsOrReturnsToSplash() {
        // Without notification access the launch shows the custom dialog, whose Yes button opens
        // the listener settings.
        HomeActivity home = home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted());

        // onResume is called directly to bring the dialog up again, so getLatestDialog returns the
        // new one. Its No button sends the user to splash and finishes home.
        home.onResume();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertEquals(SplashScreen.class.getName(), nextStarted());
        assertTrue(home.isFinishing());
    }

    @Test
    public void batteryDialogAsksForTheExemptionAndThenLeadsToTheForm() {
        grantAll();
        // Reports the package as not exempt before launch, so the battery alert is the latest
        // dialog shown.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        HomeActivity home = home();
        AlertDialog battery = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.BATTERY_PERMISSION), shadowOf(battery).getMessage().toString());
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The exemption request is started for a result, so it is read from the activity's own
        // queue rather than the app's.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());

        // Launch starts are cleared, then the exemption is set to true before the result arrives.
        // Even with result code 0 (RESULT_CANCELED) home continues to the add-rule form, and a
        // later onResume starts nothing more.
        shadowOf(app).clearNextStartedActivities();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(home).receiveResult(request, 0, null);
        assertEquals(AddRuleActivity.class.getName(), nextStarted());
        home.onResume();
        assertNull(nextStarted());
    }

    /**
     * Builds a real MenuBuilder and fills it through onCreateOptionsMenu so that item visibility
     * set at creation can be read back.
     */
    private static Menu optionsMenu(android.app.Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menusOpenContactTermsTroubleshootingRatingAndHideDeleteWithoutRules() {
        grantAll();
        // Registers a mail handler for mailto SENDTO so the contact-us intent resolves to an
        // activity.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        HomeActivity home = home();
        // With no rule stored, home starts the add-rule form on launch (see RulesTest), so the
        // queue is cleared before the menu starts are read in order.
        shadowOf(app).clearNextStartedActivities();
        assertFalse(optionsMenu(home).findItem(R.id.action_delete).isVisible());

        shadowOf(home).clickMenuItem(R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, nextStarted());
        shadowOf(home).clickMenuItem(R.id.action_terms_condition);
        Intent terms = shadowOf(app).getNextStartedActivity();
        // Terms opened from the menu carry IsFromRegistration=true; OnboardingTest shows this
        // hides the agree footer.
        assertTrue(terms.getBooleanExtra("IsFromRegistration", false));
        shadowOf(home).clickMenuItem(R.id.action_troubleshoot);
        assertEquals(TroubleshootActivity.class.getName(), nextStarted());

        // The rate prompt's negative button is the one that starts a VIEW intent and turns the
        // rate-app flag off; idle() lets the click handler finish first.
        shadowOf(home).clickMenuItem(R.id.action_rate_us);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, nextStarted());
        assertFalse(prefs.getRateAppShow());
    }

    @Test
    public void ruleDetailMenuRatesOpensTroubleshootingAndLogsOut() {
        grantAll();
        addRule("rule", "", "", "5550000001", "");
        // Opens the detail screen directly with ruleId 1, the id the first stored rule gets in
        // these tests.
        RuleDetailActivity detail = launch(RuleDetailActivity.class, new Intent(app, RuleDetailActivity.class).putExtra("ruleId", 1));
        assertFalse(optionsMenu(detail).findItem(R.id.action_delete).isVisible());
        // The flag is set true first, so the later false can only come from the Later button.
        prefs.setRateAPPShow(true);
        shadowOf(detail).clickMenuItem(R.id.action_rate_us);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLater).performClick();
        assertFalse(prefs.getRateAppShow());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(detail).clickMenuItem(R.id.action_troubleshoot);
        assertEquals(TroubleshootActivity.class.getName(), nextStarted());
        // Logout clears the stored account and returns to Google sign-in; idle() runs the work
        // posted by the handler before the asserts.
        shadowOf(detail).clickMenuItem(R.id.action_logout);
        idle();
        assertEquals(null, prefs.getAccountName());
        assertEquals(GoogleSignInActivity.class.getName(), nextStarted());
    }

    @Test
    public void subscriptionFlowAnswersUnpaidAndClearsThePaidFlag() {
        // Starts paid, so the flag dropping to false can only come from the subscribe launch path.
        prefs.setPaid(true);
        home(new Intent(app, HomeActivity.class).putExtra("NotificationMessage", "subscribe"));
        assertFalse(prefs.isPaid());
    }

    @Test
    public void aPurchasedSubscriptionIsAcknowledgedAndPaidForThirtyDays() throws Exception {
        HomeActivity home = home(new Intent(app, HomeActivity.class).putExtra("NotificationMessage", "subscribe"));
        // The purchase is built from JSON and passed straight to onPurchasesUpdated with an OK
        // result, with no billing connection involved.
        Purchase purchase = new Purchase("{\"productId\":\"monthly_subscription\",\"purchaseToken\":\"token-1\","
                + "\"purchaseState\":0,\"purchaseTime\":1}", "signature");
        home.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        assertTrue(prefs.isPaid());
        // Whole days until expiry: an expiry 30 days ahead, read a few milliseconds later, divides
        // by 86,400,000 ms per day to 29, and exactly 30 days gives 30, so both are accepted.
        long days = (new java.util.Date(prefs.getExpireDate()).getTime() - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(days >= 29 && days <= 30);
    }

    @Test
    public void emailSetupChangedSignsOutAndShowsTheSetupAndLogPageToasts() {
        // From="Email Setup changed" clears the account and shows the sign-in dialog. The second
        // launch with Log="Log Page" is a separate activity, and its only effect checked here is
        // the toast.
        home(new Intent(app, HomeActivity.class).putExtra("From", "Email Setup changed"));
        assertEquals(null, prefs.getAccountName());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).isShown());

        home(new Intent(app, HomeActivity.class).putExtra("Log", "Log Page"));
        assertTrue(ShadowToast.showedToast("Log Page Open"));
    }

    @Test
    public void backTwiceExits() {
        grantAll();
        HomeActivity home = home();
        // No time passes between the two presses: the first only shows the exit toast, and the
        // second finishes the activity.
        home.onBackPressed();
        assertEquals(app.getString(R.string.exit_app_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
