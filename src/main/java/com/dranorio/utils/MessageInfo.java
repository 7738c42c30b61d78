/*
 * A plain data holder for one forwarding rule: its identity, the sender to match, a filter word,
 * the receiver to forward to and a message count, each with a getter and setter.
 */
package com.dranorio.utils;

public class MessageInfo {
    private int mruleId;
    private String mruleName;
    private String mruleFromNumber;
    private String mruleFromName;
    private String mruleFilterWord;
    private String mruleReceiverNumber;
    private String mruleReceiverName;
    /**
     * Not set by the seven-argument constructor; stays 0 until setMruleMsgCount is called.
     */
    private int mruleMsgCount;

    /**
     * Fills every field except mruleMsgCount, taking the arguments in field declaration order.
     */
    public MessageInfo(int mruleId, String mruleName, String mruleFromNumber, String mruleFromName, String mruleFilterWord, String mruleReceiverNumber, String mruleReceiverName) {
        this.mruleId = mruleId;
        this.mruleName = mruleName;
        this.mruleFromNumber = mruleFromNumber;
        this.mruleFromName = mruleFromName;
        this.mruleFilterWord = mruleFilterWord;
        this.mruleReceiverNumber = mruleReceiverNumber;
        this.mruleReceiverName = mruleReceiverName;
    }

    public int getMruleId() {
        return mruleId;
    }

    public void setMruleId(int mruleId) {
        this.mruleId = mruleId;
    }

    public String getMruleName() {
        return mruleName;
    }

    public void setMruleName(String mruleName) {
        this.mruleName = mruleName;
    }

    public String getMruleFromNumber() {
        return mruleFromNumber;
    }

    public void setMruleFromNumber(String mruleFromNumber) {
        this.mruleFromNumber = mruleFromNumber;
    }

    public String getMruleFromName() {
        return mruleFromName;
    }

    public void setMruleFromName(String mruleFromName) {
        this.mruleFromName = mruleFromName;
    }

    public String getMruleFilterWord() {
        return mruleFilterWord;
    }

    public void setMruleFilterWord(String mruleFilterWord) {
        this.mruleFilterWord = mruleFilterWord;
    }

    public String getMruleReceiverNumber() {
        return mruleReceiverNumber;
    }

    public void setMruleReceiverNumber(String mruleReceiverNumber) {
        this.mruleReceiverNumber = mruleReceiverNumber;
    }

    public String getMruleReceiverName() {
        return mruleReceiverName;
    }

    public void setMruleReceiverName(String mruleReceiverName) {
        this.mruleReceiverName = mruleReceiverName;
    }

    public int getMruleMsgCount() {
        return mruleMsgCount;
    }

    public void setMruleMsgCount(int mruleMsgCount) {
        this.mruleMsgCount = mruleMsgCount;
    }

    /**
     * Leaves all strings null and both ints 0 for callers that fill the object through setters.
     */
    public MessageInfo() {
    }
}
