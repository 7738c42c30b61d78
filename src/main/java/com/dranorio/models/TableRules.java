/*
 * Plain Java holder for one rule with the same fields, getters and setters as the Realm model
 * tblRules. It does not extend RealmObject and carries no primary key, so its instances are
 * ordinary objects that Realm neither stores nor tracks.
 */
package com.dranorio.models;

public class TableRules {

    /**
     * Has no range check, so any int is accepted.
     */
    private int inRuleActive;
    /**
     * Nothing here enforces uniqueness, so unlike in tblRules, two objects may share an id.
     */
    private int inRuleID;
    private String stRuleName;
    private String stSenderNumber;
    private String stSenderName;
    private String stFilterWord;
    private String stReceiverNumber;
    private String stReceiverName;
    /**
     * Kept as a String, so any parsing or date ordering is left to callers.
     */
    private String dtCreationDate;
    private int intMsgCount;
    /**
     * No format check is made; any string, including null, can be stored.
     */
    private String stEmail;
    /**
     * A plain int with no bounds, so any slot number can be set.
     */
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
