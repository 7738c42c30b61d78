package com.dranorio.models;

import java.util.Objects;

/**
 * One contact phone number with the contact's name, as the contact search lists it. Two entries
 * are equal when both name and number are.
 */
public class ContactList {

    public String contactName;
    public String contactNumber;

    public ContactList() {
    }

    public ContactList(String contactName, String contactNumber) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactList)) return false;
        ContactList that = (ContactList) o;
        return Objects.equals(contactName, that.contactName) && Objects.equals(contactNumber, that.contactNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contactName, contactNumber);
    }
}
