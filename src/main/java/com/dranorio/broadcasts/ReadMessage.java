package com.dranorio.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.dranorio.models.TableRules;
import com.dranorio.services.MessageRecord;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.Log;

import java.util.ArrayList;

/**
 * Receives incoming SMS broadcasts and starts one forward for each stored rule that matches the
 * sender.
 */
public class ReadMessage extends BroadcastReceiver {

    String TAG = "ReadMessage";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "OnReceived called ");
        SmsManager.getDefault();
        final Bundle androidBundle = intent.getExtras();

        try {
            if (androidBundle != null) {

                Log.i(TAG, "loBundle called ");

                // A missing "pdus" extra fails on the length read below; the catch at the end logs
                // it and nothing is forwarded.
                Object[] loPDBObj_Arr = (Object[]) androidBundle.get("pdus");
                Log.i(TAG, "pduj " + loPDBObj_Arr.length);
                // The parts of a multi-part SMS are joined, and the whole text is matched and
                // forwarded once, with the last part.
                StringBuilder loSenderMessage = new StringBuilder();
                for (int inMessageCounter = 0; inMessageCounter < loPDBObj_Arr.length; inMessageCounter++) {
                    SmsMessage loSMS_Message = SmsMessage.createFromPdu((byte[]) loPDBObj_Arr[inMessageCounter]);
                    android.util.Log.i(TAG, "sms Message " + loSMS_Message.toString());
                    loSenderMessage.append(loSMS_Message.getDisplayMessageBody());
                    if (inMessageCounter < loPDBObj_Arr.length - 1) continue;
                    String lsSenderNumber = loSMS_Message.getDisplayOriginatingAddress();
                    String lsSenderMessage = loSenderMessage.toString();
                    long lnSenderTime = loSMS_Message.getTimestampMillis();
                    ArrayList<TableRules> moMessageInfos = new DatabaseManagerRealm(context).getAllDetailWithCommon();

                    Log.i(TAG, "lsSenderNumber:: " + lsSenderNumber);
                    Log.i(TAG, "lsSenderMessage:: " + lsSenderMessage);


                    for (TableRules moTableRules : moMessageInfos) {
                        Log.i(TAG, "moMessageInfos" + moTableRules);

                        // PhoneNumberUtils.compare tolerates formatting differences, so a stored
                        // number and the sender address need not match character for character.
                        if (PhoneNumberUtils.compare(context, moTableRules.getStSenderNumber(), lsSenderNumber)) {
                            Log.i(TAG, "Compare phone number");
                            sendMessage(context, lsSenderNumber, lsSenderMessage, lnSenderTime, moTableRules.getInSimSlot(), moTableRules.getStFilterWord(), moTableRules.getInRuleID(), moTableRules.getStReceiverNumber());

                        } else if (TextUtils.isEmpty(moTableRules.getStSenderNumber())) {
                            sendMessage(context, lsSenderNumber, lsSenderMessage, lnSenderTime, moTableRules.getInSimSlot(), moTableRules.getStFilterWord(), moTableRules.getInRuleID(), moTableRules.getStReceiverNumber());
                        }
                    }
                }

            } else {

                Log.i(TAG, "Bundle null");
            }
        } catch (Exception loException) {
            com.dranorio.utils.Log.logException("SmsReceiverException", loException);
        }

    }

    /**
     * Hands one message and its rule settings to MessageRecord. The extra keys here must match the
     * ones the service reads.
     */
    void sendMessage(Context context, String senderNumber, String senderMessage, long senderMessageTime, int senderSimSlot, String senderFilterWord, int senderRuleId, String receiverNumber) {

        try {

            Log.i(TAG, "SendSMS Call");

            Intent intent = new Intent(context, MessageRecord.class);
            intent.putExtra("senderNumber", senderNumber);
            intent.putExtra("receiverNumber", receiverNumber);
            intent.putExtra("senderMessage", senderMessage);
            intent.putExtra("senderMessageTime", senderMessageTime);
            intent.putExtra("senderSimSlot", senderSimSlot);
            intent.putExtra("senderFilterWord", senderFilterWord);
            intent.putExtra("senderRuleId", senderRuleId);
            context.startService(intent);

        } catch (Exception e) {

            com.dranorio.utils.Log.logException("Exception", e);
        }
    }
}
