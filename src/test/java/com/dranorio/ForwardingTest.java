/*
 * Tests the forwarding path end to end. A message arrives through the SMS inbox provider, the
 * SMS_RECEIVED broadcast or a messaging app's notification. A matching rule sends it through a
 * shadow SmsManager and writes a history row. Each test first signs in, grants everything and
 * clears the radio's last sent message, so an assertNull means nothing was sent. Forwarding work
 * runs on SmsForwardQueue, so settle runs the main looper, queues a marker task, waits for it and
 * runs the looper again. The last tests cover boot handling and the service health worker.
 */
package com.dranorio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.dranorio.broadcasts.StartBoot;
import com.dranorio.models.tblHistories;
import com.dranorio.models.tblRules;
import com.dranorio.services.MessageRecord;
import com.dranorio.services.MyService;
import com.dranorio.services.NotificationListenerServices;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.SmsForwardQueue;
import com.dranorio.worker.ServiceHealthWorker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForwardingTest extends AppTestSupport {

    /**
     * The shadow of the default SmsManager records only the most recent send.
     */
    private ShadowSmsManager radio;

    @Before
    public void signedIn() {
        onboarded();
        grantAll();
        radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();
    }

    /** Runs the main looper, then waits until SmsForwardQueue has done what it was given. */
    private static void settle() throws InterruptedException {
        idle();
        CountDownLatch done = new CountDownLatch(1);
        // The marker counts down the latch when the queue reaches it; the 15-second limit fails
        // the test instead of hanging.
        SmsForwardQueue.enqueue(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // Runs results that queued tasks posted back to the main thread.
        idle();
    }

    private void receiveInInbox(String from, String body) throws InterruptedException {
        ContentValues message = new ContentValues();
        message.put("address", from);
        message.put("body", body);
        // A message is delivered by inserting an inbox row holding only the sender address and the
        // body.
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), message);
        settle();
    }

    private List<tblHistories> log(tblRules rule) {
        return new DatabaseManagerRealm(app).findHistoryById(rule.getInRuleID());
    }

    private Service startWatching() {
        // The service is created and given one start command with flags 0 and start ID 1.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void inboxMessageFromAMatchingSenderIsForwardedOnceAndLogged() throws Exception {
        tblRules rule = addRule("bank", "5551234567", "", "5559876543", "");
        addRule("other sender", "5550000000", "", "5551110000", "");
        Service service = startWatching();
        // The foreground notification text starts with the rule count, 2 here.
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("2 rules"));
        // A second start with a null intent and start ID 2 comes before the message; the single
        // log row checked below shows no duplicate forward.
        service.onStartCommand(null, 0, 2);

        // The sender has a country code, spaces and a dash, yet still matches the rule's plain
        // 5551234567. The forwarded text ends with two newlines.
        receiveInInbox("+1 555-123-4567", "Your code is 1234");
        assertEquals("5559876543", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Your code is 1234\n\n", radio.getLastSentTextMessageParams().getText());
        assertEquals("Your code is 1234", log(rule).get(0).getStMessage());

        radio.clearLastSentTextMessageParams();
        // A change notice with no new message must not resend the message already handled, so the
        // log keeps one row.
        app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        settle();
        assertNull(radio.getLastSentTextMessageParams());
        assertEquals(1, log(rule).size());

        // After onDestroy, new inbox messages are not forwarded.
        service.onDestroy();
        receiveInInbox("+1 555-123-4567", "after stop");
        assertNull(radio.getLastSentTextMessageParams());
    }

    @Test
    public void switchedOffRulesAndMissingFilterWordsForwardNothing() throws Exception {
        // An empty sender matches any sender.
        tblRules off = addRule("off", "", "", "5559876543", "");
        tblRules filtered = addRule("filtered", "", "otp", "5559876543", "");
        // An active field of 1 switches the rule off: it never logs anything.
        new DatabaseManagerRealm(app).updateRuleActivate(off.getInRuleID(), 1);
        startWatching();

        // "hello there" lacks "otp", so nothing is sent. "your OTP is 42" then matches although
        // its case differs.
        receiveInInbox("5551234567", "hello there");
        assertNull(radio.getLastSentTextMessageParams());
        receiveInInbox("5551234567", "your OTP is 42");
        assertEquals("your OTP is 42\n\n", radio.getLastSentTextMessageParams().getText());
        assertTrue(log(off).isEmpty());
        assertEquals(1, log(filtered).size());
    }

    @Test
    public void aRuleSendsFromItsSimWhenThatSlotIsActive() throws Exception {
        tblRules rule = addRule("sim two", "", "", "5559876543", "");
        // The rule uses SIM slot 1, and subscription ID 5 is active in slot 1. The send goes
        // through the manager for subscription 5, so the default radio records nothing.
        new DatabaseManagerRealm(app).updateSimSlot(rule.getInRuleID(), 1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1).buildSubscriptionInfo());
        startWatching();
        receiveInInbox("5551234567", "via the second SIM");
        assertNull(radio.getLastSentTextMessageParams());
        assertEquals("5559876543", shadowOf(SmsManager.getSmsManagerForSubscriptionId(5)).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aFailedSendIsDescribedFromTheSmsErrorTable() throws Exception {
        // The error table is loaded first so the failure code has a description to look up.
        Common.CSVFileReaderCall(app);
        tblRules rule = addRule("any", "", "", "5559876543", "");
        startWatching();
        receiveInInbox("5551234567", "radio test");
        // Firing the send's sent-intent with RESULT_ERROR_RADIO_OFF stands for the radio's report.
        // The log row gets status 0 and that code's description.
        radio.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        idle();
        tblHistories row = log(rule).get(0);
        assertEquals(0, row.getInSMSStatus());
        assertEquals("The radio is turned off (airplane mode)", row.getStSMSError());
    }

    @Test
    public void smsReceivedBroadcastIsForwardedByMessageRecord() throws Exception {
        tblRules rule = addRule("dutch", "+31641600986", "", "5559876543", "");
        // One PDU, given as hex; the rule's sender is in international form.
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));
        idle();
        // The broadcast does not forward by itself; it starts MessageRecord, which the test then
        // runs with that same intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessageRecord.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MessageRecord.class, start).create().startCommand(0, 1);
        assertEquals("5559876543", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("How are you?", log(rule).get(0).getStMessage());

        // With two PDUs in one broadcast, the bodies are joined into one senderMessage extra, and
        // only one service start is made.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu, pdu}));
        idle();
        assertEquals("How are you?How are you?", shadowOf(app).getNextStartedService().getStringExtra("senderMessage"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Two hex characters make each byte. For example, "0791" gives {0x07, (byte) 0x91}, that is
     * {7, -111}. An odd length drops the last character because length / 2 rounds down.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * The notification comes from the messaging package, with the sender's display name as title,
     * the body as text and an RCS message ID extra. Its ID is 1, its uid is 1000 and its post time
     * is now.
     */
    private static StatusBarNotification messagesNotification(String title, CharSequence text, String rcsId) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.extras.putString("extra_im_notification_latest_rcs_message_id", rcsId);
        return new StatusBarNotification("com.google.android.apps.messaging", "com.google.android.apps.messaging", 1, null,
                1000, 0, notification, UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }

    @Test
    public void googleMessagesNotificationIsForwardedOnce() throws Exception {
        tblRules rule = addRule("from bob", "", "", "5559876543", "");
        // The second rule is matched by sender name, not number, and gets ID 2; the other title
        // must not log to it.
        AddRuleActivity form = launch(AddRuleActivity.class);
        type(form, R.id.etRuleName, "from alice");
        type(form, R.id.etSenderName, "Alice");
        type(form, R.id.etReceiverNumber, "5552220000");
        click(form, R.id.btnSave);
        NotificationListenerServices listener = Robolectric.buildService(NotificationListenerServices.class).create().get();
        listener.onNotificationPosted(messagesNotification("Bob", "see you at 8", "rcs-1"));
        settle();
        assertEquals("see you at 8\n\n", radio.getLastSentTextMessageParams().getText());

        radio.clearLastSentTextMessageParams();
        // Reposting the same RCS ID is not forwarded again, so the first rule keeps one log row.
        listener.onNotificationPosted(messagesNotification("Bob", "see you at 8", "rcs-1"));
        settle();
        assertNull(radio.getLastSentTextMessageParams());
        assertEquals(1, log(rule).size());
        assertTrue(new DatabaseManagerRealm(app).findHistoryById(2).isEmpty());

        // A styled SpannableString with a new RCS ID is still forwarded as plain text.
        listener.onNotificationPosted(messagesNotification("Bob", new android.text.SpannableString("running late"), "rcs-2"));
        settle();
        assertEquals("running late\n\n", radio.getLastSentTextMessageParams().getText());
    }

    @Test
    public void bootStartsForwardingAndSchedulesHealthCheckAndBackups() throws Exception {
        addRule("any", "", "", "5559876543", "");
        // The boot receiver is called directly. It must start MyService, schedule two alarms and
        // enqueue one unique health-check work item.
        new StartBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(1, androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("service_health_check").get().size());
    }

    @Test
    public void healthCheckRestartsTheServiceOnlyWhenItIsNotRunning() throws Exception {
        // With no service reported as running, the scheduled worker is expected to start
        // MyService.
        ServiceHealthWorker.schedule(app);
        waitUntil(() -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(MyService.class.getName());
        });

        // Started services are cleared, and MyService is reported as running, so the next check
        // should find it alive.
        shadowOf(app).clearStartedServices();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Cancelling all work leaves only the one-time check below; waiting on getResult() makes
        // the cancel complete first.
        androidx.work.WorkManager.getInstance(app).cancelAllWork().getResult().get();
        androidx.work.OneTimeWorkRequest check = new androidx.work.OneTimeWorkRequest.Builder(ServiceHealthWorker.class).build();
        androidx.work.WorkManager.getInstance(app).enqueue(check);
        waitUntil(() -> {
            try {
                return androidx.work.WorkManager.getInstance(app).getWorkInfoById(check.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
