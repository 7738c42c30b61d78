package com.dranorio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.app.Activity;
import android.app.PendingIntent;

import com.dranorio.R;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.RuleListRealmAdapter;
import com.dranorio.models.TableRules;

/**
 * Watches the SMS inbox. Each new message is matched against the rules and forwarded by SMS and
 * e-mail; every forward is written to the rule's history.
 */
public class MessageObserver extends ContentObserver {

    private static final String TAG = "MessageObserver";
    Context moContext;

    public MessageObserver(Handler handler, Context context) {
        super(handler);
        moContext = context;
    }

    /**
     * Reads the newest inbox message; one whose id is not above the last handled id is skipped.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(moContext);
        try (Cursor loCursor = moContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"_id", "address", "body", "date"}, null, null, "date desc")) {
            if (loCursor == null || !loCursor.moveToFirst()) return;
            int liMessageId = loCursor.getInt(loCursor.getColumnIndex("_id"));
            if (liMessageId <= loSharedPreferenceManager.getLastMessageID()) return;
            loSharedPreferenceManager.setLastMessageID(liMessageId);

            String lsSender = loCursor.getString(loCursor.getColumnIndex("address"));
            String lsBody = loCursor.getString(loCursor.getColumnIndex("body"));
            long llDate = loCursor.getLong(loCursor.getColumnIndex("date"));
            MessageCache.addMessage(lsSender == null ? "" : lsSender.replaceAll("[^0-9]", ""), lsBody);
            Log.i(TAG, "New message " + liMessageId + " from " + lsSender);

            for (TableRules loRule : new DatabaseManagerRealm(moContext).getAllDetailWithCommon()) {
                if (PhoneNumberUtils.compare(moContext, loRule.getStSenderNumber(), lsSender)
                        || (!TextUtils.isEmpty(loRule.getStSenderName()) && loRule.getStSenderName().equalsIgnoreCase(lsSender))
                        || (TextUtils.isEmpty(loRule.getStSenderNumber()) && TextUtils.isEmpty(loRule.getStSenderName()))) {
                    sendMessage(moContext, lsSender, lsSender, lsBody, llDate, loRule.getInSimSlot(), loRule.getStFilterWord(),
                            loRule.getInRuleID(), loRule.getStReceiverNumber(), loRule.getStEmail());
                }
            }
        } catch (Exception e) {
            Log.logException(TAG, e);
        }
    }

    /**
     * Forwards one message by one rule: nothing for a rule switched off or a filter word missing
     * from the text; otherwise, on SmsForwardQueue, a history row, the SMS, the e-mail and the
     * home refresh.
     */
    public void sendMessage(Context context, String senderNumber, String senderName, String message, long time,
                            int simSlot, String filterWord, int ruleId, String receiverNumber, String email) {
        boolean lbActive = false;
        for (TableRules loRule : new DatabaseManagerRealm(context).getAllDetailWithCommon()) {
            if (loRule.getInRuleID() == ruleId) lbActive = loRule.getInRuleActive() == 0;
        }
        if (!lbActive || message == null) return;
        if (!TextUtils.isEmpty(filterWord) && !message.toLowerCase().contains(filterWord.toLowerCase())) return;

        final Context loAppContext = context.getApplicationContext();
        SmsForwardQueue.enqueue(() -> {
            DatabaseManagerRealm loDatabaseManagerRealm = new DatabaseManagerRealm(loAppContext);
            loDatabaseManagerRealm.insertHistory(ruleId, message, String.valueOf(time), 1, "", 1, "");
            int liHistoryId = loDatabaseManagerRealm.getLatestHistoryId();
            if (!TextUtils.isEmpty(receiverNumber)) {
                sendSms(loAppContext, simSlot, receiverNumber, message, liHistoryId, loDatabaseManagerRealm);
            }
            if (!TextUtils.isEmpty(email)) {
                GetTokenAndSendEmail.sendEmailWithToken(loAppContext, email, message, senderNumber,
                        Common.converLongToDate(String.valueOf(time)), liHistoryId);
            }
            Intent loIntent = new Intent(RuleListRealmAdapter.BROADCAST_ACTION);
            loIntent.putExtra("lbIsInsertHistory", true);
            loAppContext.sendBroadcast(loIntent);
        });
    }

    /**
     * Sends the text as MessageRecord does, from the rule's SIM when that slot is active; a failed
     * send is written to the history row through SmsSentReceiver.
     */
    private static void sendSms(Context context, int simSlot, String receiverNumber, String message, int historyId,
                                DatabaseManagerRealm databaseManagerRealm) {
        try {
            SmsManager loSmsManager = SmsManager.getDefault();
            try {
                SubscriptionInfo loInfo = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(simSlot);
                if (loInfo != null) loSmsManager = SmsManager.getSmsManagerForSubscriptionId(loInfo.getSubscriptionId());
            } catch (SecurityException e) {
                Log.logException(TAG, e);
            }
            Intent loSent = new Intent(context, SmsSentReceiver.class).putExtra("historyId", historyId);
            PendingIntent loSentIntent = PendingIntent.getBroadcast(context, historyId, loSent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String lsMessage = message + System.getProperty("line.separator") + System.getProperty("line.separator");
            if (message.contains(context.getString(R.string.sent_by_app_name))) lsMessage = message;
            loSmsManager.sendTextMessage(receiverNumber, null, lsMessage, loSentIntent, null);
        } catch (Exception e) {
            Log.logException(TAG, e);
            databaseManagerRealm.updateHistoryStatusForSMS(historyId, 0, e.getMessage());
        }
    }

    /** Receives the radio's result for a forwarded SMS and records a failure in its history row. */
    public static class SmsSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int liResult = getResultCode();
            if (liResult != Activity.RESULT_OK) {
                DatabaseManagerRealm loDatabaseManagerRealm = new DatabaseManagerRealm(context);
                loDatabaseManagerRealm.updateHistoryStatusForSMS(intent.getIntExtra("historyId", 0), 0,
                        loDatabaseManagerRealm.getSmsErrorDescription(liResult));
            }
        }
    }
}
