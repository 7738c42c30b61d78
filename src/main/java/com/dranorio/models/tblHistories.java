/*
 * Realm model for one history record tied to a rule: when a message was handled, its text, and a
 * status and error text for each of the email and SMS deliveries. It has only getters and setters,
 * and as a RealmObject, setters on a managed instance must run inside a write transaction.
 */
package com.dranorio.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class tblHistories extends RealmObject {

    /**
     * Realm keeps this key unique, so inserting a second record with the same id fails rather than
     * adding a duplicate.
     */
    @PrimaryKey
    private int inHistoryId;
    private int stRuleId;
    /**
     * Stored as a String rather than a date; the rule list adapter passes it to
     * Common.convertDateRuleList for its Last Triggered label.
     */
    private String stMessageTime;
    private String stMessage;
    private int inEmailStatus;
    private String stEmailError;
    private int inSMSStatus;
    private String stSMSError;

    public String getStMessage() {
        return stMessage;
    }

    public void setStMessage(String stMessage) {
        this.stMessage = stMessage;
    }

    public int getInHistoryId() {
        return inHistoryId;
    }

    public void setInHistoryId(int inHistoryId) {
        this.inHistoryId = inHistoryId;
    }

    public int getStRuleId() {
        return stRuleId;
    }

    public void setStRuleId(int stRuleId) {
        this.stRuleId = stRuleId;
    }

    public String getStMessageTime() {
        return stMessageTime;
    }

    public void setStMessageTime(String stMessageTime) {
        this.stMessageTime = stMessageTime;
    }

    public int getInEmailStatus() {
        return inEmailStatus;
    }

    public void setInEmailStatus(int inEmailStatus) {
        this.inEmailStatus = inEmailStatus;
    }

    public String getStEmailError() {
        return stEmailError;
    }

    public void setStEmailError(String stEmailError) {
        this.stEmailError = stEmailError;
    }

    public int getInSMSStatus() {
        return inSMSStatus;
    }

    public void setInSMSStatus(int inSMSStatus) {
        this.inSMSStatus = inSMSStatus;
    }

    public String getStSMSError() {
        return stSMSError;
    }

    public void setStSMSError(String stSMSError) {
        this.stSMSError = stSMSError;
    }
}
