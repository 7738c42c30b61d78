/*
 * Holds one forwarding history entry: its history ID, owning rule, a message ID, message text and
 * a time string, each exposed through a getter and setter.
 */
package com.dranorio.utils;

public class MessageHistory {
    int miHistoryId;
    int miRuleId;
    int mstMessageID;
    String mstMessage;
    String mstMessageTimeDate;

    public int getMstMessageID() {
        return mstMessageID;
    }

    public void setMstMessageID(int mstMessageID) {
        this.mstMessageID = mstMessageID;
    }

    public String getMstMessageTimeDate() {
        return mstMessageTimeDate;
    }

    public void setMstMessageTimeDate(String mstMessageTimeDate) {
        this.mstMessageTimeDate = mstMessageTimeDate;
    }
         /**
          * Takes the message ID last, after the time string, which differs from the field order.
          */
         public MessageHistory(int miHistoryId, int miRuleId, String mstMessage, String mstMessageTimeDate, int mstMessageID) {
                this.miHistoryId = miHistoryId;
                this.miRuleId = miRuleId;
                this.mstMessage = mstMessage;
                this.mstMessageTimeDate = mstMessageTimeDate;
                this.mstMessageID = mstMessageID;
        }

    /**
     * Used by MessageHistoryManager, which fills only the fields its query returns, so the rest
     * stay 0 or null.
     */
    public MessageHistory() {
    }

    public int getMiHistoryId() {
        return miHistoryId;
    }

    public void setMiHistoryId(int miHistoryId) {
        this.miHistoryId = miHistoryId;
    }

    public int getMiRuleId() {
        return miRuleId;
    }

    public void setMiRuleId(int miRuleId) {
        this.miRuleId = miRuleId;
    }

    public String getMstMessage() {
        return mstMessage;
    }

    public void setMstMessage(String mstMessage) {
        this.mstMessage = mstMessage;
    }
}
