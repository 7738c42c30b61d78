/*
 * Robolectric tests for the rule lifecycle: creating rules in the add-rule form and rejecting bad
 * input, switching rules on and off and deleting them from the home list, editing them and reading
 * their message log on the detail screen, and the troubleshooting links. Rules are stored through
 * the form or addRule and read back through DatabaseManagerRealm, so most asserts check the stored
 * row as well as the view. Home rows are looked up by adapter position, which relies on the launch
 * having laid the list out.
 */
package com.dranorio;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.dranorio.models.tblRules;
import com.dranorio.utils.CupertinoSwitch;
import com.dranorio.utils.DatabaseManagerRealm;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestSupport {

    /**
     * Onboards and grants every permission before launch, so home opens on its list rather than on
     * permission prompts.
     */
    private HomeActivity home() {
        onboarded();
        grantAll();
        return launch(HomeActivity.class);
    }

    /**
     * findViewHolderForAdapterPosition returns only attached holders, so a position with no
     * laid-out row would give null and fail on itemView.
     */
    private static View row(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.rcEventList);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addRuleStoresAnActiveRuleQueuesABackupAndReturns() throws Exception {
        onboarded();
        AddRuleActivity form = launch(AddRuleActivity.class);
        type(form, R.id.etRuleName, "Bank");
        // A sender number with a plus sign and spaces is accepted, and the second SIM is chosen.
        type(form, R.id.etSenderNumber, "+1 555 123 4567");
        type(form, R.id.etFilterWord, "otp");
        type(form, R.id.etReceiverNumber, "5559876543");
        ((android.widget.RadioButton) form.findViewById(R.id.rbSim2)).setChecked(true);
        click(form, R.id.btnSave);

        // A newly saved rule gets inRuleActive 0, which these tests treat as on. The second radio
        // button maps to slot 1, so slots count from 0.
        tblRules rule = new DatabaseManagerRealm(app).getAllDetail().get(0);
        assertEquals("otp", rule.getStFilterWord());
        assertEquals(0, rule.getInRuleActive());
        assertEquals(1, rule.getInSimSlot());
        assertTrue(form.isFinishing());
        // Saving queues unique work named RULE_SAVE_BACKUP; get() blocks on the future until the
        // work infos are available.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("RULE_SAVE_BACKUP").get().isEmpty());
    }

    @Test
    public void eachMistakeInTheFormIsShownAndNothingIsSaved() {
        AddRuleActivity form = launch(AddRuleActivity.class);
        // No rule name, letters in the sender number, a two-word filter and a malformed email are
        // all flagged by a single save.
        type(form, R.id.etSenderNumber, "12ab");
        type(form, R.id.etFilterWord, "two words");
        type(form, R.id.etEmail, "not-an-address");
        click(form, R.id.btnSave);
        assertEquals(app.getString(R.string.error_rule_name), ((EditText) form.findViewById(R.id.etRuleName)).getError().toString());
        assertEquals(app.getString(R.string.error_phone_number), ((EditText) form.findViewById(R.id.etSenderNumber)).getError().toString());
        assertEquals(app.getString(R.string.error_filter_word), ((EditText) form.findViewById(R.id.etFilterWord)).getError().toString());
        assertEquals(app.getString(R.string.error_email), ((EditText) form.findViewById(R.id.etEmail)).getError().toString());

        // A rule needs a receiver number or an email: once the email is cleared the empty receiver
        // is flagged, and two digits are then rejected as a phone number.
        type(form, R.id.etEmail, "");
        click(form, R.id.btnSave);
        assertEquals(app.getString(R.string.error_receiver), ((EditText) form.findViewById(R.id.etReceiverNumber)).getError().toString());
        type(form, R.id.etReceiverNumber, "55");
        click(form, R.id.btnSave);
        assertEquals(app.getString(R.string.error_phone_number), ((EditText) form.findViewById(R.id.etReceiverNumber)).getError().toString());
        assertTrue(new DatabaseManagerRealm(app).getAllDetail().isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void contactSuggestionsFillNumberAndName() {
        // Permissions are granted before a contact row is inserted through the contacts data URI
        // with contact_id, display_name and data1 columns.
        grantAll();
        ContentValues contact = new ContentValues();
        contact.put("contact_id", 1);
        contact.put("display_name", "Alice Smith");
        contact.put("data1", "+15550001111");
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), contact);

        AddRuleActivity form = launch(AddRuleActivity.class);
        // Typing part of the name shows suggestions. The list is measured and laid out by hand so
        // that its first child exists; clicking it fills the number and name and hides the list.
        type(form, R.id.etReceiverName, "Ali");
        RecyclerView suggestions = form.findViewById(R.id.rcContacts);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 400, 400);
        suggestions.getChildAt(0).performClick();
        assertEquals("+15550001111", ((EditText) form.findViewById(R.id.etReceiverNumber)).getText().toString());
        assertEquals("Alice Smith", ((EditText) form.findViewById(R.id.etReceiverName)).getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    @Test
    public void aMailingRuleWithoutSendingAccountOpensTheEmailSetup() {
        // A rule with only an email is saved, but with no sending account the form stays open and
        // shows the Google sign-in dialog.
        AddRuleActivity form = launch(AddRuleActivity.class);
        type(form, R.id.etRuleName, "Mail");
        type(form, R.id.etEmail, "me@example.com");
        click(form, R.id.btnSave);
        assertEquals(1, new DatabaseManagerRealm(app).getAllDetail().size());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).isShown());
        assertFalse(form.isFinishing());
    }

    @Test
    public void homeOpensTheFormWhenThereIsNoRule() {
        // With no rule stored, home goes straight to the add-rule form.
        home();
        assertEquals(AddRuleActivity.class.getName(), nextStarted());
    }

    @Test
    public void switchingRulesOffAndOnIsStoredAndWarnsWhenNoneIsOn() {
        // Both rules start on (0). Switching row 0 stores 1 and the warning stays hidden while
        // rule two is on; switching row 1 too leaves none on, so the warning shows.
        addRule("one", "", "", "5550000001", "");
        addRule("two", "", "", "5550000002", "");
        HomeActivity home = home();
        View warning = home.findViewById(R.id.llRulesOffWarning);

        ((CupertinoSwitch) row(home, 0).findViewById(R.id.toggleEnableDisable1)).performClick();
        assertEquals(1, new DatabaseManagerRealm(app).getAllDetail().get(0).getInRuleActive());
        assertEquals(View.GONE, warning.getVisibility());
        ((CupertinoSwitch) row(home, 1).findViewById(R.id.toggleEnableDisable1)).performClick();
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Saving rule two from its detail screen has to keep its stored off state of 1, not reset
        // it to on.
        RuleDetailActivity detail = openRule(home, 1);
        type(detail, R.id.etFilterWord, "pin");
        click(detail, R.id.btnSave);
        assertEquals(1, new DatabaseManagerRealm(app).getAllDetail().get(1).getInRuleActive());

        ((CupertinoSwitch) row(home, 1).findViewById(R.id.toggleEnableDisable1)).performClick();
        // The home list is still showing after the edit, so switching row 1 again stores 0.
        assertEquals(0, new DatabaseManagerRealm(app).getAllDetail().get(1).getInRuleActive());
    }

    @Test
    public void deleteModeRemovesTheConfirmedRule() {
        addRule("gone", "", "", "5550000001", "");
        addRule("stays", "", "", "5550000002", "");
        HomeActivity home = home();
        // Delete mode is entered from the menu, and the row's delete icon then asks for
        // confirmation; the negative button is the one that confirms.
        shadowOf(home).clickMenuItem(R.id.action_delete);
        idle();
        row(home, 0).findViewById(R.id.imgDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, new DatabaseManagerRealm(app).getAllDetail().size());
        assertEquals("stays", new DatabaseManagerRealm(app).getAllDetail().get(0).getStRuleName());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.rcEventList)).getAdapter().getItemCount());
    }

    /**
     * Clicking a row can leave other starts in the queue, so the loop skips them until an intent
     * naming RuleDetailActivity turns up. An intent without a component counts as a null class
     * name and is skipped. That intent is then launched to get a real detail activity.
     */
    private RuleDetailActivity openRule(HomeActivity home, int position) {
        row(home, position).findViewById(R.id.liRuleList).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !RuleDetailActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return launch(RuleDetailActivity.class, intent);
    }

    @Test
    public void ruleProfileShowsTheRuleAndSavesItsChanges() {
        // The second and third addRule arguments show on the detail screen as the sender number
        // and filter word.
        addRule("bank", "5551234567", "otp", "5559876543", "");
        HomeActivity home = home();
        RuleDetailActivity detail = openRule(home, 0);
        assertEquals("otp", ((EditText) detail.findViewById(R.id.etFilterWord)).getText().toString());
        assertEquals("5551234567", ((EditText) detail.findViewById(R.id.etSenderNumber)).getText().toString());

        type(detail, R.id.etFilterWord, "pin");
        click(detail, R.id.btnSave);
        assertEquals(app.getString(R.string.rule_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("pin", new DatabaseManagerRealm(app).getAllDetail().get(0).getStFilterWord());
        // Reopening from a fresh home launch still shows "pin", so the edit reached the store and
        // not only the open screen.
        assertEquals("pin", ((EditText) openRule(launch(HomeActivity.class), 0).findViewById(R.id.etFilterWord)).getText().toString());
    }

    @Test
    public void ruleLogListsNewestFirstWithItsCountAndClears() {
        // Two history rows: "older" at time 1000, and "newer" at 2000, which carries the error
        // text "Radio off".
        tblRules rule = addRule("log", "", "", "5550000001", "");
        DatabaseManagerRealm db = new DatabaseManagerRealm(app);
        db.insertHistory(rule.getInRuleID(), "older", "1000", 1, "", 1, "");
        db.insertHistory(rule.getInRuleID(), "newer", "2000", 1, "", 0, "Radio off");
        RuleDetailActivity detail = openRule(home(), 0);
        TabLayout tabs = detail.findViewById(R.id.tabRuleDetail);
        // The log tab title carries the entry count as LOG(2) and falls back to plain LOG once the
        // log is cleared.
        assertEquals("LOG(2)", tabs.getTabAt(1).getText().toString());
        ((ViewPager) detail.findViewById(R.id.vpRuleDetail)).setCurrentItem(1);
        idle();
        RecyclerView log = detail.findViewById(R.id.rcMessageHistory);
        log.measure(0, 0);
        log.layout(0, 0, 400, 800);
        assertEquals("newer", ((TextView) log.getChildAt(0).findViewById(R.id.txtMessageBody)).getText().toString());
        assertEquals(android.view.View.VISIBLE, log.getChildAt(0).findViewById(R.id.txtErrorIcon).getVisibility());
        assertEquals(android.view.View.INVISIBLE, log.getChildAt(1).findViewById(R.id.txtErrorIcon).getVisibility());
        log.getChildAt(0).findViewById(R.id.txtErrorIcon).performClick();
        assertEquals("Radio off", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvSMSErrorMessage)).getText().toString());

        // Clearing asks for confirmation; here too the negative button confirms, and idle() lets
        // the deletion run.
        click(detail, R.id.btnDeleteHistory);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(db.findHistoryById(rule.getInRuleID()).isEmpty());
        assertEquals("LOG", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void troubleshootLinksOpenTheFormAndTheAppSettings() {
        TroubleshootActivity troubleshoot = launch(TroubleshootActivity.class);
        // Clicks the first clickable span of each reason in turn: reason 1 opens the app details
        // settings and reason 2 the add-rule form, and nothing else is started.
        for (int id : new int[]{R.id.txtReason1, R.id.txtReason2}) {
            TextView reason = troubleshoot.findViewById(id);
            ((Spanned) reason.getText()).getSpans(0, reason.length(), ClickableSpan.class)[0].onClick(reason);
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted());
        assertEquals(AddRuleActivity.class.getName(), nextStarted());
        assertNull(nextStarted());
    }
}
