package com.dranorio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.dranorio.R;
import com.dranorio.utils.DatabaseManagerRealm;

/**
 * Started-only service that forwards one SMS per start request and records the outcome in history.
 */
public class MessageRecord extends Service {

    private static final String TAG = "MessageRecord";
    DatabaseManagerRealm moDatabaseManagerRealm;

    /**
     * Binding is not supported; clients must start this service instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MessageRecord", "MessageRecord onCreate");
        moDatabaseManagerRealm = new DatabaseManagerRealm(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand Call");
        com.dranorio.utils.Log.i(TAG, "onStartCommand Call");
        String lstSenderNo = intent.getStringExtra("senderNumber");
        String lstReceiverNo = intent.getStringExtra("receiverNumber");
        String lstMessage = intent.getStringExtra("senderMessage");
        String lstFilterWord = intent.getStringExtra("senderFilterWord");
        int linRuleId = intent.getIntExtra("senderRuleId", 0);
        long lMessageDate = intent.getLongExtra("senderMessageTime", 0);
        int linSimSlot = intent.getIntExtra("senderSimSlot", 2);
        Log.i(TAG, "onStartCommand Call lstFilterWord " + lstFilterWord);
        com.dranorio.utils.Log.i(TAG, "onStartCommand lstFilterWord " + lstFilterWord);
        // An empty or missing filter word forwards every message. Otherwise the filter is a
        // case-insensitive substring match, so "otp" matches "Your OTP is 1234".
        if (!TextUtils.isEmpty(lstFilterWord)) {
            if (lstMessage.toLowerCase().contains(lstFilterWord.toLowerCase())) {
                sendMessage(linSimSlot, lstReceiverNo, lstMessage, linRuleId, lMessageDate);
            }
        } else {
            sendMessage(linSimSlot, lstReceiverNo, lstMessage, linRuleId, lMessageDate);
        }
        // If the process is killed, the service is not recreated, so an unfinished forward is not
        // retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    /**
     * inSimSlot is not read here.
     */
    void sendMessage(int inSimSlot, String destinationNumber, String messageBody, int linRuleId, long lMessageDate) {

        try {
            // The text is followed by two line separators unless it already contains the app's
            // sent-by marker, in which case it is sent unchanged.
            String lsMessage = messageBody + System.getProperty("line.separator") + System.getProperty("line.separator");

            SmsManager smsManager = SmsManager.getDefault();

            if (!messageBody.contains(getString(R.string.sent_by_app_name))) {
                smsManager.sendTextMessage(destinationNumber, null, lsMessage, null, null);
            } else {
                smsManager.sendTextMessage(destinationNumber, null, messageBody, null, null);
            }
            // Status 1 marks success in history. The failure path below stores 0 and the exception
            // message.
            moDatabaseManagerRealm.insertHistory(linRuleId, messageBody, String.valueOf(lMessageDate), 1, "", 1, "");

            Intent intent = new Intent("com.pts.smsforwarder.homeactivity.updateui");// it is a custom filter string
            intent.putExtra("lbIsInsertHistory", true);
            // Tells the home screen to refresh its history list.
            sendBroadcast(intent);

        } catch (Exception e) {
            com.dranorio.utils.Log.logException("sendMessageExc", e);
            moDatabaseManagerRealm.insertHistory(linRuleId, messageBody, String.valueOf(lMessageDate), 0, e.getMessage(), 0, e.getMessage());
        }
    }

}
