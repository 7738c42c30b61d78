package com.dranorio.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one SMS error entry. The accessor names differ from the field names, so search
 * by accessor when tracing uses of a field.
 */
public class tblSmsError extends RealmObject {


    /**
     * Primary key: every stored row needs a distinct ID.
     */
    @PrimaryKey
    private int inSMSErrorID;
    private int inCode;
    private String stValue;
    private String stDescription;


    public int getInSmsErrorId() {
        return inSMSErrorID;
    }

    public void setInSmsErrorId(int inSmsErrorId) {
        this.inSMSErrorID = inSmsErrorId;
    }

    public int getInSmsErrorCode() {
        return inCode;
    }

    public void setInSmsErrorCode(int inSmsErrorCode) {
        this.inCode = inSmsErrorCode;
    }

    public String getStSmsErrorValue() {
        return stValue;
    }

    public void setStSmsErrorValue(String stSmsErrorValue) {
        this.stValue = stSmsErrorValue;
    }

    public String getStSmsErrorDescription() {
        return stDescription;
    }

    public void setStSmsErrorDescription(String stSmsErrorDescription) {
        this.stDescription = stSmsErrorDescription;
    }

}
