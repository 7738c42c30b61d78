/*
 * Tests sign-in, mail sending and Drive backups against the API server that Host.prepare returns.
 * signIn clicks connect and answers the intent started for result with RESULT_OK. database reads
 * the raw database bytes, so tests can seed backups or compare them. Most outcomes come from
 * background work, so tests poll with waitUntil on server state, history rows, toasts or
 * WorkManager info.
 */
package com.dranorio;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;

import com.dranorio.host.GoogleApiServer;
import com.dranorio.host.Host;
import com.dranorio.manager.RealmHelper;
import com.dranorio.models.tblHistories;
import com.dranorio.models.tblRules;
import com.dranorio.services.MyService;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.worker.BackupAlarmReceiver;
import com.dranorio.worker.DailyScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleAccountTest extends AppTestSupport {

    private GoogleSignInActivity signIn() {
        GoogleSignInActivity signIn = launch(GoogleSignInActivity.class);
        click(signIn, R.id.btnConnect);
        // The connect click starts an activity for result. Pending started activities are cleared
        // before it is answered, so nextStarted later sees only what the result led to.
        Intent hub = shadowOf(signIn).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        shadowOf(signIn).receiveResult(hub, Activity.RESULT_OK, new Intent());
        return signIn;
    }

    private byte[] database() throws Exception {
        // A manager is created first so the database is opened before its file is read.
        new DatabaseManagerRealm(app);
        return Files.readAllBytes(new File(RealmHelper.getConfiguration().getPath()).toPath());
    }

    @Test
    public void signInStoresTheAccountAndRestoresTheNewestBackup() throws Exception {
        byte[] empty = database();
        addRule("backed up", "", "", "5559876543", "");
        byte[] withRule = database();
        new DatabaseManagerRealm(app).deleteRuleById(1);
        // Two backups share a name, created at 1000 and 2000; the restore is expected to take the
        // newer one, which holds the rule.
        server.put("DranoRioDB.realm", "application/octet-stream", empty, 1000);
        server.put("DranoRioDB.realm", "application/octet-stream", withRule, 2000);
        shadowOf(app).clearNextStartedActivities();

        signIn();
        // The info step is unset here, so sign-in leads to InformationActivity. The next test sets
        // it and gets HomeActivity.
        waitUntil(() -> InformationActivity.class.getName().equals(nextStarted()));
        assertEquals(Host.ACCOUNT, prefs.getAccountName());
        assertEquals(Host.ACCOUNT, app.getSharedPreferences("drive_auth", Context.MODE_PRIVATE).getString("googleAccountName", null));
        assertEquals("backed up", new DatabaseManagerRealm(app).getAllDetail().get(0).getStRuleName());

        new DatabaseManagerRealm(app).deleteRuleById(1);
        // A backup under another name is restored directly through the helper, which returns true.
        server.put("DranoRio.realm", "application/octet-stream", withRule, 3000);
        assertTrue(com.dranorio.worker.DriveBackupHelper.restoreRealmBackupFromDrive(app,
                com.dranorio.worker.DriveServiceProvider.getDriveService(app), "DranoRio.realm"));
        assertEquals("backed up", new DatabaseManagerRealm(app).getAllDetail().get(0).getStRuleName());
    }

    @Test
    public void signInWithoutBackupGoesOnAndWithoutAccountStays() throws Exception {
        prefs.setInfoRead(true);
        signIn();
        waitUntil(() -> HomeActivity.class.getName().equals(nextStarted()));

        // With the stored account cleared and every device account removed, sign-in yields no
        // account. After a short wait, nothing has started, nothing is stored and the screen stays
        // open.
        prefs.clearAccountName();
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        GoogleSignInActivity stays = signIn();
        Thread.sleep(300);
        idle();
        assertNull(nextStarted());
        assertNull(prefs.getAccountName());
        assertTrue(!stays.isFinishing());
    }

    private tblHistories forwardToMail(String email) throws Exception {
        tblRules rule = addRule("mail", "", "", "", email);
        // The rule has no receiver number, only an email address, so forwarding goes by mail
        // alone.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        ContentValues message = new ContentValues();
        message.put("address", "5551234567");
        message.put("body", "meeting moved to 3pm");
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), message);
        // The history row appears first; the mail may still be on its way.
        waitUntil(() -> !new DatabaseManagerRealm(app).findHistoryById(rule.getInRuleID()).isEmpty());
        return new DatabaseManagerRealm(app).findHistoryById(rule.getInRuleID()).get(0);
    }

    @Test
    public void forwardedMessageArrivesByMailAndMarksTheLogRow() throws Exception {
        onboarded();
        grantAll();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Mobile data is removed and Wi-Fi is reported as connected.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        forwardToMail("boss@example.com");
        // Each mail is held as raw text. The checks look for the recipient header, the signed-in
        // sender, the originating number and the body.
        waitUntil(() -> server.mails().size() == 1);
        String mail = server.mails().get(0);
        assertTrue(mail.contains("To: boss@example.com"));
        assertTrue(mail.contains("From: " + Host.ACCOUNT));
        assertTrue(mail.contains("Message from 5551234567"));
        assertTrue(mail.contains("meeting moved to 3pm"));
        // Email status 1 marks a sent mail.
        waitUntil(() -> new DatabaseManagerRealm(app).findHistoryById(1).get(0).getInEmailStatus() == 1);
    }

    @Test
    public void mailFailuresAreRecordedInTheLogRow() throws Exception {
        // No account is stored and no network is set. The row ends with "No internet connection"
        // and status 0, and one notification titled action_required is posted.
        grantAll();
        prefs.setRateAPPShow(false);
        tblHistories noAccount = forwardToMail("boss@example.com");
        waitUntil(() -> "No internet connection".equals(new DatabaseManagerRealm(app).findHistoryById(1).get(0).getStEmailError()));
        assertEquals(0, new DatabaseManagerRealm(app).findHistoryById(1).get(0).getInEmailStatus());
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> app.getString(R.string.action_required).equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))).count());

        onboarded();
        HomeActivity home = launch(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_email);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSendTest).performClick();
        // The dialog's test mail does not touch the failed history row.
        waitUntil(() -> "Test email send successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, new DatabaseManagerRealm(app).findHistoryById(1).get(0).getInEmailStatus());

        // An account the server does not know gives the error "BadUsername" once the error table
        // is loaded. The server still holds only the test mail.
        prefs.setAccountName("stranger@example.com");
        Common.CSVFileReaderCall(app);
        // The mail is resent directly for the history row whose send failed.
        com.dranorio.utils.GetTokenAndSendEmail.sendEmailWithToken(app, "boss@example.com", "text", "1", "", noAccount.getInHistoryId());
        waitUntil(() -> "BadUsername".equals(new DatabaseManagerRealm(app).findHistoryById(1).get(0).getStEmailError()));
        assertEquals(1, server.mails().size());
    }

    @Test
    public void emailSetupDialogSendsATestAndLogsOut() throws Exception {
        onboarded();
        grantAll();
        HomeActivity home = launch(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_email);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The setup dialog shows the signed-in account.
        assertEquals(Host.ACCOUNT, ((EditText) dialog.findViewById(R.id.etSelectedEmail)).getText().toString());
        dialog.findViewById(R.id.btnSendTest).performClick();
        waitUntil(() -> server.mails().size() == 1);
        assertTrue(server.mails().get(0).contains("This is a test e-mail."));

        // Logging out clears the account and shows a sign-in button. Answering that sign-in
        // restores the account and sends a second test mail.
        dialog.findViewById(R.id.btnLogout).performClick();
        idle();
        assertNull(prefs.getAccountName());
        Dialog signedOut = ShadowDialog.getLatestDialog();
        assertTrue(signedOut.findViewById(R.id.sign_in_button).isShown());
        signedOut.findViewById(R.id.sign_in_button).performClick();
        Intent hub = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(hub, Activity.RESULT_OK, new Intent());
        assertEquals(Host.ACCOUNT, prefs.getAccountName());
        waitUntil(() -> server.mails().size() == 2);
    }

    private List<GoogleApiServer.DriveFile> backups() {
        return server.files();
    }

    @Test
    public void backupUploadsTheDatabaseAndReplacesTheOlderCopy() throws Exception {
        onboarded();
        // An older backup created at 1000 already exists. Adding a rule replaces it with one file
        // holding the current database bytes.
        server.put("DranoRioDB.realm", "application/octet-stream", new byte[]{1, 2, 3}, 1000);
        addRule("saved", "", "", "5559876543", "");
        waitUntil(() -> backups().size() == 1 && backups().get(0).createdTime != 1000);
        GoogleApiServer.DriveFile backup = backups().get(0);
        assertEquals("DranoRioDB.realm", backup.name);
        assertEquals("application/octet-stream", backup.mimeType);
        assertArrayEquals(database(), server.content(backup));

        // With storage full, the backup fails after at least one attempt and its work is ENQUEUED
        // again. Only the earlier backup's ID remains.
        server.setStorageFull(true);
        addRule("unsaved", "", "", "5559876543", "");
        waitUntil(() -> backupWork().getRunAttemptCount() > 0 && backupWork().getState() == androidx.work.WorkInfo.State.ENQUEUED);
        assertEquals(List.of(backup.id), backups().stream().map(file -> file.id).collect(java.util.stream.Collectors.toList()));
    }

    private androidx.work.WorkInfo backupWork() {
        try {
            // This is the first entry of the unique work RULE_SAVE_BACKUP; getting it throws if
            // none exists.
            return androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("RULE_SAVE_BACKUP").get().get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void backupAlarmUploadsAndRearmsBothAlarms() throws Exception {
        onboarded();
        // The alarm receiver is called directly: it must upload one backup and schedule at least
        // two alarms again.
        new BackupAlarmReceiver().onReceive(app, new Intent(app, BackupAlarmReceiver.class));
        waitUntil(() -> backups().size() == 1);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() >= 2);
    }

    @Test
    public void logoutQueuesABackupClearsTheAccountAndSchedulesAndOpensSignIn() throws Exception {
        onboarded();
        grantAll();
        addRule("rule", "", "", "5559876543", "");
        HomeActivity home = launch(HomeActivity.class);
        // The backup alarms are scheduled first, so logout's removal of them can be seen.
        DailyScheduler.scheduleDailyBackupEvery12Hours(app);
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.action_logout);
        idle();
        assertNull(prefs.getAccountName());
        // Logout empties both account stores and every alarm, then opens the sign-in screen.
        assertTrue(app.getSharedPreferences("drive_auth", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(GoogleSignInActivity.class.getName(), nextStarted());
        // The backup work may be queued, running or done; any of those states passes.
        assertTrue(Arrays.asList("ENQUEUED", "RUNNING", "SUCCEEDED", "ENQUEUED").contains(
                androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("RULE_SAVE_BACKUP").get().get(0).getState().name()));
    }
}
