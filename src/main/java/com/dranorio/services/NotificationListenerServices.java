package com.dranorio.services;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.TableRules;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.MessageCache;
import com.dranorio.utils.MessageObserver;

import java.util.ArrayList;

/**
 * Forwards messages shown as Google Messages notifications, including RCS messages, using the
 * stored rules.
 */
public class NotificationListenerServices extends NotificationListenerService {
    public static String TAG = "NotificationListenerServices";


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.i(TAG, "onNotificationPosted called for package: " + sbn.getPackageName());
        com.dranorio.utils.Log.i(TAG, "onNotificationPosted called for package: " + sbn.getPackageName());
        String receivedFromPackage = sbn.getPackageName();
        // Ignores this app's own notifications, so its own posts are never forwarded back.
        if (receivedFromPackage.equals(getPackageName())) return;

        com.dranorio.utils.Log.i(TAG, "Received from package  " + receivedFromPackage);
        Log.i(TAG, "Received from package " + receivedFromPackage);

        if (receivedFromPackage.equals("com.google.android.apps.messaging")) {
            Notification notification = sbn.getNotification();

            Log.i(TAG, "Received notification " + receivedFromPackage);
            com.dranorio.utils.Log.i(TAG, "Received notification  " + receivedFromPackage);
            // Notification.extras is available from KitKat on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Bundle extras = notification.extras;
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    Log.i(TAG, "Key: " + key + " Value: " + value);
                }

                // Read as CharSequence, since Messages may post styled text instead of a String.
                String message = java.util.Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
                String title = java.util.Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);

                if (title == null || message == null) {
                    com.dranorio.utils.Log.i(TAG, "Skipping notification because title or message is null");
                    return;
                }

                if (TextUtils.isEmpty(message.trim())) return;

                // RCS DUPLICATE MESSAGE FILTER
                String rcsId = extras.getString("extra_im_notification_latest_rcs_message_id");
                // The ID is stored persistently, so the same RCS message is skipped even after a
                // restart. The stored time is not read, only whether an entry exists.
                if (!TextUtils.isEmpty(rcsId)) {
                    SharedPreferences prefs =
                            getSharedPreferences("processed_rcs_messages", MODE_PRIVATE);

                    long lastTime = prefs.getLong(rcsId, -1);
                    if (lastTime != -1) {
                        Log.i(TAG, "Duplicate RCS skipped : " + rcsId);
                        return;
                    }

                    prefs.edit().putLong(rcsId, System.currentTimeMillis()).apply();
                }
                String senderNumber = null;
                if (extras.containsKey("extra_im_notification_participant_normalized_destination")) {
                    senderNumber = extras.getString("extra_im_notification_participant_normalized_destination");
                }
                // Without the normalized-destination extra, digits from the title are used. For
                // example, "+1 (234) 567-8900" becomes "12345678900", and a contact name becomes
                // "".
                if (senderNumber == null || senderNumber.isEmpty()) {
                    senderNumber = title != null ? normalizeNumber(title) : "";
                }
                String senderNumberNormalized = normalizeNumber(senderNumber);
                // Skips a text that the SMS path has already handled for this sender, so one
                // message is not forwarded twice.
                if (MessageCache.contains(senderNumberNormalized, message)) {
                    com.dranorio.utils.Log.i(TAG, "Skipping notification because already processed as SMS " + senderNumberNormalized + " " + message);
                    return;
                }
                // The message is marked as seen before any rules are checked, so it is recorded
                // even when no rule matches.
                MessageCache.addMessage(senderNumberNormalized, message);

                if (message == null || message.trim().isEmpty()) return;
                com.dranorio.utils.Log.i(TAG, "Received RCS Message " + message + " senderNumber " + senderNumberNormalized + " title " + title);
                DatabaseManagerRealm dbHelper = new DatabaseManagerRealm(this);
                ArrayList<TableRules> rules = dbHelper.getAllDetailWithCommon();
                com.dranorio.utils.Log.i(TAG, "Total Rules = " + rules.size());
                for (TableRules r : rules) {
                    Log.i(TAG, "RuleId=" + r.getInRuleID() + " Keyword=" + r.getStFilterWord() + " Sender=" + r.getStSenderNumber() + " Receiver=" + r.getStReceiverNumber() + " Active=" + r.getInRuleActive());
                }


                boolean matched = false;
                for (TableRules rule : rules) {
                    // A rule matches on the normalized number or, case-insensitively, on the
                    // sender name against the title.
                    boolean senderMatch =
                            (!TextUtils.isEmpty(rule.getStSenderNumber()) && senderNumberNormalized != null
                                    && normalizeNumber(rule.getStSenderNumber()).equalsIgnoreCase(senderNumberNormalized))
                                    || (!TextUtils.isEmpty(rule.getStSenderName()) && title != null
                                    && rule.getStSenderName().equalsIgnoreCase(title));
                    Log.i(TAG, "match " + senderMatch + " RuleId=" + rule.getInRuleID() + " Sender " + senderNumberNormalized + " name " + title);

                    Log.i(TAG, "sender match  ... " + senderMatch);
                    // A rule with neither a sender number nor a sender name matches every message.
                    // Each matching rule forwards its own copy, so one message can be sent several
                    // times.
                    if (senderMatch || (TextUtils.isEmpty(rule.getStSenderNumber()) && TextUtils.isEmpty(rule.getStSenderName()))) {
                        MessageObserver observer = new MessageObserver(new Handler(), this);
                        observer.sendMessage(this, senderNumberNormalized, title, message, System.currentTimeMillis(), rule.getInSimSlot(), rule.getStFilterWord(), rule.getInRuleID(), rule.getStReceiverNumber(), rule.getStEmail());
                        Log.i(TAG, "RCS forwarded using rule: " + rule.getInRuleID());
                        com.dranorio.utils.Log.i(TAG, "RCS forwarded using rule: " + rule.getInRuleID());
                        matched = true;
                    }
                }

                if (!matched) {
                    com.dranorio.utils.Log.i(TAG, "No matching rule found for RCS message: " + message + " senderNumber: " + senderNumberNormalized + " title: " + title);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        SharedPreferenceManager moSharedPreferenceManager = new SharedPreferenceManager(this);
        // When the notification with this ID is dismissed, both stored notification texts are
        // cleared.
        if (sbn.getId() == 122) {
            moSharedPreferenceManager.setNotificationSMSText("");
            moSharedPreferenceManager.setNotificationMailText("");
        }
    }

    /**
     * Keeps digits only. Null or text without digits gives "".
     */
    private static String normalizeNumber(String number) {
        if (number == null) return "";
        return number.replaceAll("[^0-9]", "");
    }
}
