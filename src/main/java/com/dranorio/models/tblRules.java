/*
 * Realm model for one forwarding rule: its name, sender and receiver numbers and names, filter
 * word, email, SIM slot, message count, creation date and active flag. The rule list adapter reads
 * these fields to fill rows and detail intent extras, and writes inRuleActive when a row's switch
 * changes. Setters on an instance that Realm manages must run inside a write transaction, while on
 * an unmanaged instance they only change the Java field.
 */
package com.dranorio.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class tblRules extends RealmObject {

    /**
     * The rule list adapter treats 0 as switched on and 1 as switched off, though the field itself
     * accepts any int.
     */
    private int inRuleActive;
    /**
     * Primary key, so each rule id is unique in the store, and the adapter's deletes, history
     * lookups and activation updates are all keyed by it.
     */
    @PrimaryKey
    private int inRuleID;
    private String stRuleName;
    private String stSenderNumber;
    private String stSenderName;
    private String stFilterWord;
    private String stReceiverNumber;
    private String stReceiverName;
    /**
     * Kept as a String, so parsing and date ordering happen outside this class.
     */
    private String dtCreationDate;
    /**
     * Sent to the detail screen as the ruleCountMsg extra; the adapter's forwarded count label
     * comes from the history records instead.
     */
    private int intMsgCount;
    private String stEmail;
    private int inSimSlot;

    public int getInRuleActive() {
        return inRuleActive;
    }

    public void setInRuleActive(int inRuleActive) {
        this.inRuleActive = inRuleActive;
    }

    public int getInSimSlot() {
        return inSimSlot;
    }

    public void setInSimSlot(int inSimSlot) {
        this.inSimSlot = inSimSlot;
    }

    public int getInRuleID() {
        return inRuleID;
    }

    public void setInRuleID(int inRuleID) {
        this.inRuleID = inRuleID;
    }

    public String getStRuleName() {
        return stRuleName;
    }

    public void setStRuleName(String stRuleName) {
        this.stRuleName = stRuleName;
    }

    public String getStSenderNumber() {
        return stSenderNumber;
    }

    public void setStSenderNumber(String stSenderNumber) {
        this.stSenderNumber = stSenderNumber;
    }

    public String getStSenderName() {
        return stSenderName;
    }

    public void setStSenderName(String stSenderName) {
        this.stSenderName = stSenderName;
    }

    public String getStFilterWord() {
        return stFilterWord;
    }

    public void setStFilterWord(String stFilterWord) {
        this.stFilterWord = stFilterWord;
    }

    public String getStReceiverNumber() {
        return stReceiverNumber;
    }

    public void setStReceiverNumber(String stReceiverNumber) {
        this.stReceiverNumber = stReceiverNumber;
    }

    public String getStReceiverName() {
        return stReceiverName;
    }

    public void setStReceiverName(String stReceiverName) {
        this.stReceiverName = stReceiverName;
    }

    public String getDtCreationDate() {
        return dtCreationDate;
    }

    public void setDtCreationDate(String dtCreationDate) {
        this.dtCreationDate = dtCreationDate;
    }

    public int getIntMsgCount() {
        return intMsgCount;
    }

    public void setIntMsgCount(int intMsgCount) {
        this.intMsgCount = intMsgCount;
    }

    public String getStEmail() {
        return stEmail;
    }

    public void setStEmail(String stEmail) {
        this.stEmail = stEmail;
    }

}
