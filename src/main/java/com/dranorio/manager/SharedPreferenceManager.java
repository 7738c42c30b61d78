/*
 * Wraps the app's default SharedPreferences file in typed getters and setters, each tied to a
 * fixed key, so flags, counters, dates, notification texts and account details survive restarts.
 * The constructor looks up the preferences once from the application context, and every other
 * method reads or writes through that one field. Most setters commit synchronously.
 * setProcessedMessage and clearAccountName use apply instead, and return before the write reaches
 * disk. All keys live in one file, so clear wipes every value at once. A getter called on an
 * absent key returns its own default, and that default differs from method to method.
 */
package com.dranorio.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceManager {

    /**
     * Set once by the constructor. It is package-private, so code in the same package can also
     * read or replace it.
     */
    SharedPreferences moSharedPreferences;

    /**
     * Reads a boolean under a key the caller supplies, and returns false when that key is absent.
     * These ids share the file with every named key below, so an id equal to one of them reads
     * that setting. isDbRestored and isLogoutOnce reuse this method with their own constant keys.
     */
    public boolean getProcessedMessage(String id) {
        return moSharedPreferences.getBoolean(id, false);
    }

    /**
     * apply makes the value visible to readers of this preferences object at once but writes it to
     * disk asynchronously. No success result comes back.
     */
    public void setProcessedMessage(String id, boolean val) {
        moSharedPreferences.edit().putBoolean(id, val).apply();
    }

    /**
     * Using the application context means the manager keeps no reference to the activity or
     * service that created it. Instances built this way all resolve the same default preferences
     * file.
     */
    public SharedPreferenceManager(Context context) {
        moSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Removes every key in the default file, including keys written by other code into that file.
     * commit blocks the calling thread until the write finishes.
     */
    public void clear() {
        moSharedPreferences.edit().clear().commit();
    }

    /**
     * Deletes only the account name. The account type and display name stay stored.
     */
    public void clearAccountName() {
        if (moSharedPreferences != null) {
            moSharedPreferences.edit().remove("accountName").apply();
        }
    }

    /**
     * These strings are the identifiers stored on disk. Changing one leaves data already saved
     * under the old string unreachable through this class.
     */
    public static final String LASTID = "lastID";

    public static final String LASTMESSAGE = "lastmessage";
    public static final String RULE_INCREMENT = "rulesIncrements";
    public static final String RATE_APP = "rateAPP";
    public static final String RATE_APP_COUNT = "rateAPPCount";
    public static final String RATE_HISTORY_COUNT = "rateHistoryCount";
    public static final String DB_RESTORE = "DB_RESTORE_BACKUP";
    /**
     * The stored key string differs from the constant's name. Readers and writers stay in step
     * only by both using this constant.
     */
    public static final String LOGOUT_ONCE = "LOGOUT_DONE_2_38";

    public static final String UNIQUE_KEY = "UNIQUE_KEY";

    /**
     * Stores the count with commit, which runs on the calling thread. When the field is null
     * nothing is written and no error is raised.
     */
    public void setRuleIncrement(int count) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt(RULE_INCREMENT, count);
            editor.commit();
        }
    }

    /**
     * Delegates to getProcessedMessage with the DB_RESTORE key. On a fresh install with no stored
     * value this reads false, and the if/else only passes that boolean through.
     */
    public boolean isDbRestored() {
        if (getProcessedMessage(DB_RESTORE) == false)
            return false;
        else
            return true;
    }

    /**
     * Writes the DB_RESTORE flag that isDbRestored reads back through getProcessedMessage.
     */
    public void setsDbRestored(boolean val) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean(DB_RESTORE, val);
            editor.commit();
        }
    }

    /**
     * Same pattern as isDbRestored. It returns true only after setLogoutOnce(true) has been stored
     * and no later clear has run.
     */
    public boolean isLogoutOnce() {
        if (getProcessedMessage(LOGOUT_ONCE) == false)
            return false;
        else
            return true;
    }

    public void setLogoutOnce(boolean val) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean(LOGOUT_ONCE, val);
            editor.commit();
        }
    }

    /**
     * A boolean flag, despite the key's name. getUniqueKey reads it back.
     */
    public void setUniqueKey(boolean val) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean(UNIQUE_KEY, val);
            editor.commit();
        }
    }

    /**
     * Returns false both when the key is missing and when the field is null.
     */
    public boolean getUniqueKey() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean(UNIQUE_KEY, false);
        }
        return false;
    }


    /**
     * The default is 1, not 0. A counter that was never written therefore reads as 1, for example
     * right after clear().
     */
    public int getRuleIncrement() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt(
                    RULE_INCREMENT, 1);
        }
        return moSharedPreferences.getInt(RULE_INCREMENT, 1);
    }

    /**
     * Takes a boxed Boolean. putBoolean unboxes it, so passing null throws a NullPointerException.
     */
    public void setRateAPPShow(Boolean rateshow) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean(RATE_APP, rateshow);
            editor.commit();
        }
    }

    /**
     * Returns a boxed Boolean. An absent key gives false.
     */
    public Boolean getRateAppShow() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean(RATE_APP,
                    false);
        }
        return moSharedPreferences.getBoolean(RATE_APP, false);
    }

    public void setAppRateCount(int count) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt(RATE_APP_COUNT, count);
            editor.commit();
        }
    }

    /**
     * Like the other counters keyed with a default of 1, a missing value reads as 1. For example,
     * after clear() this returns 1, and a caller adding one would store 2.
     */
    public int getAppRateCount() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt(RATE_APP_COUNT, 1);
        }
        return moSharedPreferences.getInt(RATE_APP_COUNT, 1);
    }

    /**
     * Writes under RATE_HISTORY_COUNT. getRuleHistoryCount reads the same key, which is what pairs
     * the two methods.
     */
    public void setRuleHistoryCount(int count) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt(RATE_HISTORY_COUNT, count);
            editor.commit();
        }
    }

    public int getRuleHistoryCount() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt(RATE_HISTORY_COUNT, 1);
        }
        return moSharedPreferences.getInt(RATE_HISTORY_COUNT, 1);
    }


    public void setLastMessageID(int lastMessageId) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt(LASTID, lastMessageId);
            editor.commit();
        }
    }

    /**
     * Unlike the counters above, a missing value reads 0, which is also the result when the field
     * is null.
     */
    public int getLastMessageID() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt(LASTID, 0);
        }
        return 0;
    }

    /**
     * Stores the message text under LASTMESSAGE, replacing any earlier one. Only the latest
     * message is kept.
     */
    public void setMessage(String message) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString(LASTMESSAGE, message);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when nothing is stored or the field is null.
     */
    public String getMessage() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString(LASTMESSAGE, "");
        }
        return "";
    }

    /**
     * Uses the literal key agreeTerms, which is separate from the agreement key written by
     * setAgreement. The two flags change independently.
     */
    public void setAgree(boolean agree) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("agreeTerms", agree);
            editor.commit();
        }
    }

    public boolean isAgree() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean(
                    "agreeTerms", false);
        }
        return false;
    }


    /**
     * The date is kept as a plain string. This class does no parsing, formatting or comparison of
     * it.
     */
    public String getCurrentDate() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("CurrentDate", "");
        }
        return "";
    }

    public void setCurrentDate(String date) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("CurrentDate", date);
            editor.commit();
        }
    }

    /**
     * The stored count defaults to 0 when absent.
     */
    public int getFreeSMSCount() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt("FreeSMSCount", 0);
        }
        return 0;
    }

    /**
     * Stores the int passed in under FreeSMSCount, overwriting the previous count.
     */
    public void setFreeSMSCount(int date) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt("FreeSMSCount", date);
            editor.commit();
        }
    }


    /**
     * Reads the ForworderMessageCount key. It defaults to 0 when absent or when the field is null.
     */
    public int getForworderMessageCount() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt("ForworderMessageCount", 0);
        }
        return 0;
    }

    /**
     * Stores the int passed in under ForworderMessageCount.
     */
    public void setForworderMessageCount(int date) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt("ForworderMessageCount", date);
            editor.commit();
        }
    }

    public void setPaid(boolean agree) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("paid", agree);
            editor.commit();
        }
    }

    /**
     * An absent key reads true here, while a null field yields false. A fresh install therefore
     * reports true until setPaid(false) is stored.
     */
    public boolean isPaid() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean(
                    "paid", true);
        }
        return false;
    }

    public void setDate(boolean agree) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("dateset", agree);
            editor.commit();
        }
    }

    /**
     * Paired with setDate through the dateset key. It stays false until setDate(true) is
     * committed.
     */
    public boolean isDateSet() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean("dateset", false);
        }
        return false;
    }

    /**
     * Stores the expiry as an unparsed string under ExpireDate.
     */
    public void setExpireDate(String agree) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("ExpireDate", agree);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when unset or when the field is null.
     */
    public String getExpireDate() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("ExpireDate", "");
        }
        return "";
    }

    /**
     * Stores the start date as an unparsed string under StartDate.
     */
    public void setStartDate(String date) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("StartDate", date);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when no start date was stored.
     */
    public String getStartDate() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("StartDate", "");
        }
        return "";
    }

    /**
     * Writes the agreement key, which is distinct from agreeTerms used by setAgree.
     */
    public void setAgreement(boolean agreement) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("agreement", agreement);
            editor.commit();
        }
    }

    /**
     * Returns false until setAgreement(true) is stored.
     */
    public boolean getAgreement() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean("agreement", false);
        }
        return false;
    }

    /**
     * Stores under the infoRead key, which getInfoRead reads back.
     */
    public void setInfoRead(boolean infoRead) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("infoRead", infoRead);
            editor.commit();
        }
    }

    public boolean getInfoRead() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean("infoRead", false);
        }
        return false;
    }

    /**
     * Keys for the notification texts. The setters and getters below read and write them.
     */
    public static final String NOTIFICATION_SMS = "notificationSMS";
    public static final String NOTIFICATION_MAIL = "notificationMail";

    /**
     * Replaces any earlier SMS notification text. Only one value is kept.
     */
    public void setNotificationSMSText(String text) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString(NOTIFICATION_SMS, text);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when no SMS text is stored.
     */
    public String getNotificationSMSText() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString(NOTIFICATION_SMS, "");
        }
        return "";
    }

    /**
     * Replaces any earlier mail notification text.
     */
    public void setNotificationMailText(String text) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString(NOTIFICATION_MAIL, text);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when no mail text is stored.
     */
    public String getNotificationMailText() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString(NOTIFICATION_MAIL, "");
        }
        return "";
    }

    public void setAppIsUpdated(boolean isUpdated) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putBoolean("app_update", isUpdated);
            editor.commit();
        }
    }

    /**
     * Defaults to true when the key is absent, unlike most boolean flags here. It returns false if
     * the field is null.
     */
    public boolean getAppIsUpdated() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getBoolean("app_update", true);
        }
        return false;
    }

    /**
     * Writes accountName with commit. clearAccountName removes the same key with apply.
     */
    public void setAccountName(String mAccountname) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("accountName", mAccountname);
            editor.commit();
        }
    }

    /**
     * Returns null, not an empty string, when no account name is stored, including after
     * clearAccountName or clear.
     */
    public String getAccountName() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("accountName", null);
        }
        return null;
    }

    /**
     * Stores the account type independently of the account name.
     */
    public void setAccountType(String accountType) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("accountType", accountType);
            editor.commit();
        }
    }

    /**
     * Returns null when unset, like the account name.
     */
    public String getAccountType() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("accountType", null);
        }
        return null;
    }

    /**
     * Stores the display name under accountDisplayName, separate from the account name.
     */
    public void setAccountDisplayName(String displayName) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putString("accountDisplayName", displayName);
            editor.commit();
        }
    }

    /**
     * Returns null when unset or when the field is null.
     */
    public String getAccountDisplayName() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getString("accountDisplayName", null);
        }
        return null;
    }

    public static final String LATEST_HISTORY_ID = "latestHistoryID";

    /**
     * Overwrites the stored id with the given value. No comparison is made with the previous id.
     */
    public void setLatestHistoryId(int historyId) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences
                    .edit();
            editor.putInt(LATEST_HISTORY_ID, historyId);
            editor.commit();
        }
    }

    /**
     * Defaults to 1 when absent, matching the other counter getters.
     */
    public int getLatestHistoryId() {
        if (moSharedPreferences != null) {
            return moSharedPreferences.getInt(LATEST_HISTORY_ID, 1);
        }
        return moSharedPreferences.getInt(LATEST_HISTORY_ID, 1);
    }

}
