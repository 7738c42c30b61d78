/*
 * Wraps Realm access for the app's rules, message histories and SMS error codes, opening an
 * instance through RealmHelper in each method and closing it in a finally block. Construction
 * recomputes the next rule and history ids from the largest stored ids and saves them through
 * SharedPreferenceManager. insertRule and insertHistory then use those saved counters as primary
 * keys and advance them after each commit, so the constructor has to run before either insert. The
 * list reads hand back unmanaged copies or plain TableRules objects that stay usable once the
 * Realm is closed. The rule and history update methods return 1 on success and 2 when an exception
 * is caught.
 */
package com.dranorio.utils;

import android.app.Activity;
import android.content.Context;

import com.dranorio.R;
import com.dranorio.manager.RealmHelper;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.TableRules;
import com.dranorio.models.tblHistories;
import com.dranorio.models.tblRules;
import com.dranorio.models.tblSmsError;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class DatabaseManagerRealm {

    public static final String TAG = "DatabaseManagerRealm";
    /**
     * The name of the database.
     */
    public static final String DATABASE_NAME = "DranoRio.realm";
    /**
     * The version of the database.
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * Holds the rule and history id counters; set in the constructor and replaced in insertRule
     * with one built from the calling activity.
     */
    SharedPreferenceManager moSharedPreferenceManager;
    /**
     * Used only to build the action-required notifications raised by the history status updates.
     */
    Context moContext;


    public DatabaseManagerRealm(Context context) {
        this.moContext = context;
        moSharedPreferenceManager = new SharedPreferenceManager(moContext);
        // Runs before any insert so the saved counters start one past the highest ids already
        // stored.
        resetAutoIncrementBasedOnDB();
    }

    /**
     * Sets each counter to the table's max id plus one, or to 1 when the table is empty and max
     * returns null. Example: stored rule ids 3, 7 and 9 give a rule counter of 10, and an empty
     * history table gives 1.
     */
    private void resetAutoIncrementBasedOnDB() {

        Realm realm = RealmHelper.openRealm();
        try {

            Number maxRuleID = realm.where(tblRules.class).max("inRuleID");
            Number maxAutoIncrement = realm.where(tblHistories.class).max("inHistoryId");


            int intRuleMaxID = (maxRuleID == null) ? 1 : maxRuleID.intValue() + 1;
            int intAutoIncrementMaxID = (maxAutoIncrement == null) ? 1 : maxAutoIncrement.intValue() + 1;
            moSharedPreferenceManager.setRuleIncrement(intRuleMaxID);
            moSharedPreferenceManager.setRuleHistoryCount(intAutoIncrementMaxID);

        } catch (Exception ex) {
            // If the queries throw, the setters are skipped and the previously saved counters stay
            // as they were.
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }


    }

    /**
     * Same counter computation as resetAutoIncrementBasedOnDB, but it opens the default Realm
     * instance directly and drops any exception without logging.
     */
    private void resetAutoIncrementBasedOnDBOld() {

        Realm realm = Realm.getDefaultInstance();
        try {

            Number maxRuleID = realm.where(tblRules.class).max("inRuleID");
            Number maxAutoIncrement = realm.where(tblHistories.class).max("inHistoryId");


            int intRuleMaxID = (maxRuleID == null) ? 1 : maxRuleID.intValue() + 1;
            int intAutoIncrementMaxID = (maxAutoIncrement == null) ? 1 : maxAutoIncrement.intValue() + 1;
            moSharedPreferenceManager.setRuleIncrement(intRuleMaxID);
            moSharedPreferenceManager.setRuleHistoryCount(intAutoIncrementMaxID);

        } catch (Exception ex) {

        } finally {
            realm.close();
        }


    }


    /**
     * Unlike rules and histories, the SMS error id comes from the table's current max inside the
     * write transaction, not from a preference counter, so an empty table starts at 1.
     * strSmsErrorCode must parse as an integer; a NumberFormatException is caught and printed, and
     * the commit is skipped.
     */
    public void insertSmsError(Context context, String strSmsErrorCode, String strSmsErrorValue, String strSmsErrorDescription) {

        Realm realm = RealmHelper.openRealm();
        try {

            realm.beginTransaction();
            Number maxId = realm.where(tblSmsError.class).max("inSMSErrorID");
            int intIncreasedRuleID = (maxId == null) ? 1 : maxId.intValue() + 1;
            tblSmsError objtblSmsError = realm.createObject(tblSmsError.class, intIncreasedRuleID);
            objtblSmsError.setInSmsErrorCode(Integer.parseInt(strSmsErrorCode));
            objtblSmsError.setStSmsErrorValue(strSmsErrorValue);
            objtblSmsError.setStSmsErrorDescription(strSmsErrorDescription);
            realm.commitTransaction();
            realm.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            RealmHelper.closeRealm(realm);
        }


    }


    /**
     * Returns true only when the SMS error table has no rows, because max is null then. It returns
     * false when rows exist or when the query throws.
     */
    public boolean checkSmsErrorData() {
        Realm realm = RealmHelper.openRealm();
        try {
            Number maxId = realm.where(tblSmsError.class).max("inSMSErrorID");
            return maxId == null;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return false;
    }


    /**
     * Returns the description of the first row whose inCode equals desc_id, or null when no row
     * matches.
     */
    public String getSmsErrorDescriptionOld(int desc_id) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        tblSmsError smsLogInfo = realm.where(tblSmsError.class).equalTo("inCode", desc_id).findFirst();
        realm.commitTransaction();
        String value = smsLogInfo == null ? null : smsLogInfo.getStSmsErrorDescription();
        realm.close();
        return value;
    }

    /**
     * The return inside try still runs the finally block, so the Realm is closed on every path.
     * The result is null when no row matches or the query throws.
     */
    public String getSmsErrorDescription(int desc_id) {
        Realm realm = RealmHelper.openRealm();
        String value = null;
        try {
            tblSmsError smsLogInfo = realm.where(tblSmsError.class)
                    .equalTo("inCode", desc_id)
                    .findFirst();
            return smsLogInfo != null ? smsLogInfo.getStSmsErrorDescription() : value;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return value;
    }

    /**
     * Creates the rule with the current preference counter as its primary key, then advances the
     * counter after the commit. Example: with a counter of 10 the new rule gets id 10 and the next
     * insert gets 11. If createObject throws, for instance on an existing key, the counter is not
     * advanced and no toast appears.
     */
    public void insertRule(final Activity context,
                           String name,
                           String senderno,
                           String sendername,
                           String filterword,
                           String receiverno,
                           String receivername,
                           int simslot,
                           int status,
                           String email) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            tblRules objtblRules = realm.createObject(tblRules.class, moSharedPreferenceManager.getRuleIncrement());
            objtblRules.setStRuleName(name);
            objtblRules.setStSenderNumber(senderno);
            objtblRules.setStSenderName(sendername);
            objtblRules.setStFilterWord(filterword);
            objtblRules.setStReceiverNumber(receiverno);
            objtblRules.setInRuleActive(status);
            objtblRules.setStReceiverName(receivername);
            objtblRules.setInSimSlot(simslot);
            objtblRules.setStEmail(email);
            realm.commitTransaction();
            // The counter is read and advanced through a manager built from the activity, and that
            // manager stays in the field for later calls.
            moSharedPreferenceManager = new SharedPreferenceManager(context);
            Log.i("Rule id ", "" + moSharedPreferenceManager.getRuleIncrement());
            int intAutoIncrement = moSharedPreferenceManager.getRuleIncrement() + 1;
            moSharedPreferenceManager.setRuleIncrement(intAutoIncrement);
            Log.i("New Rule id ", "" + intAutoIncrement);

            // The toast is posted to the UI thread, so it shows even when this method runs off the
            // main thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Common.toastMsgShort(context.getResources().getString(R.string.add_rule_Success), context);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }
    }

    /**
     * Copies every rule into an unmanaged list. On failure it cancels any open transaction and
     * rethrows as a RuntimeException instead of returning a partial list.
     */
    public synchronized ArrayList<tblRules> getAllDetail1() {
        ArrayList<tblRules> loRuleList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmResults<tblRules> lotblRules = realm.where(tblRules.class).findAll();
            lotblRules.load();
            for (tblRules t : lotblRules) {
                loRuleList.add(realm.copyFromRealm(t));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();

            }
            throw new RuntimeException(ex);
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return loRuleList;
    }

    /**
     * Returns unmanaged copies of all rules. The list is empty when the table is empty, the
     * results are invalid or the query throws; errors are printed, not thrown.
     */
    public synchronized ArrayList<tblRules> getAllDetail() {

        Realm realm = RealmHelper.openRealm();
        ArrayList<tblRules> unmanagedTemp = new ArrayList<>();
        try {
            RealmResults<tblRules> lotblRules = realm.where(tblRules.class).findAll();
            if (lotblRules != null && lotblRules.isValid() && !lotblRules.isEmpty()) {
                for (tblRules tempModal : lotblRules) {
                    unmanagedTemp.add(realm.copyFromRealm(tempModal)); // unmanaged copy stays usable after the realm is closed
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
            // Closes the instance directly if it is still open after RealmHelper.closeRealm.
            if (!realm.isClosed()) {
                realm.close();
            }
        }
        return unmanagedTemp;
    }

    /**
     * Runs the read inside a write transaction and copies rules only when the results are valid.
     * Invalid results are logged and give an empty list.
     */
    public synchronized ArrayList<tblRules> getAllDetail_second() {
        ArrayList<tblRules> loRuleList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();
            RealmResults<tblRules> lotblRules = realm.where(tblRules.class).findAll();
            Log.i("Database : ", "+ >>>>>>>> " + lotblRules.isValid());
            if (lotblRules.isValid()) {
                lotblRules.load();
                for (tblRules t : lotblRules) {
                    loRuleList.add(realm.copyFromRealm(t));
                }
            } else {
                Log.i("Database : ", "Not valid");
            }
            realm.commitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }


        return loRuleList;
    }

    /**
     * Copies each rule field by field into a plain TableRules object, so the returned list has no
     * ties to the closed Realm. A field added to tblRules shows up in this list only once a
     * matching setter call is added in the loop below.
     */
    public synchronized ArrayList<TableRules> getAllDetailWithCommon() {
        ArrayList<tblRules> loRuleList = new ArrayList<>();
        ArrayList<TableRules> loTableRulesList = new ArrayList<>();
        Realm realm = RealmHelper.openRealm();

        try {
            realm.beginTransaction();
            RealmResults<tblRules> lotblRules = realm.where(tblRules.class).findAll();
            Log.i("Database : ", "+ >>>>>>>> " + lotblRules.isValid());
            if (lotblRules.isValid()) {
                lotblRules.load();
                for (tblRules t : lotblRules) {

                    loRuleList.add(t);
                    TableRules model = new TableRules();
                    model.setInRuleID(t.getInRuleID());
                    model.setInSimSlot(t.getInSimSlot());
                    model.setDtCreationDate(t.getDtCreationDate());
                    model.setIntMsgCount(t.getIntMsgCount());
                    model.setStFilterWord(t.getStFilterWord());
                    model.setStReceiverName(t.getStReceiverName());
                    model.setStReceiverNumber(t.getStReceiverNumber());
                    model.setStRuleName(t.getStRuleName());
                    model.setInRuleActive(t.getInRuleActive());
                    model.setStSenderName(t.getStSenderName());
                    model.setStSenderNumber(t.getStSenderNumber());
                    model.setStEmail(t.getStEmail());

                    loTableRulesList.add(model);
                }

            } else {
                Log.i("Database : ", "Not valid");
            }

            realm.commitTransaction();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }

        return loTableRulesList;
    }

    /**
     * Deletes the rule whose inRuleID equals Id. When no rule matches, findFirst returns null and
     * the resulting exception is logged under exc_delete_rule.
     */
    public void deleteRuleById(int Id) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            if (realm.where(tblRules.class).equalTo("inRuleID", Id).findFirst().isValid()) {
                realm.where(tblRules.class).equalTo("inRuleID", Id).findFirst().deleteFromRealm();
                realm.commitTransaction();
            } else {
                Log.i("no_valid_delete_rule", "no_valid");
            }
        } catch (Exception ex) {
            Log.logException("exc_delete_rule", ex);
        } finally {
            RealmHelper.closeRealm(realm);
        }
    }

    /**
     * A RealmResults stays valid even when empty. A missing id therefore still reaches findFirst,
     * which returns null, and the resulting exception is logged under exc_delete_rule.
     */
    public void deleteMessageHistory(int Id) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            RealmResults<tblHistories> lotblHistories = realm.where(tblHistories.class).equalTo("inHistoryId", Id).findAll();
            Log.i("DatabaseManagerRealm", "lotblHistories: " + lotblHistories);
            if (lotblHistories.isValid()) {
                realm.where(tblHistories.class).equalTo("inHistoryId", Id).findFirst().deleteFromRealm();
                realm.commitTransaction();
            } else {
                Log.i("no_valid_delete_rule", "no_valid");
            }
        } catch (Exception ex) {
            Log.logException("exc_delete_rule", ex);
        } finally {
            RealmHelper.closeRealm(realm);
        }
    }

    /**
     * Overwrites every editable field of the rule matching ruleId in one transaction. It returns 2
     * on any exception, including a missing rule where findFirst yields null.
     */
    public int updateRule(int ruleId,
                          String ruleName,
                          String senderNumber,
                          String strSenderName,
                          String strFilterWord,
                          String strReceiverNumber,
                          String strReceiverName,
                          int simSlot,
                          int inStatus,
                          String email) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            tblRules objtblRules = realm.where(tblRules.class).equalTo("inRuleID", ruleId).findFirst();
            objtblRules.setStRuleName(ruleName);
            objtblRules.setStSenderNumber(senderNumber);
            objtblRules.setStSenderName(strSenderName);
            objtblRules.setStFilterWord(strFilterWord);
            objtblRules.setStReceiverNumber(strReceiverNumber);
            objtblRules.setStReceiverName(strReceiverName);
            objtblRules.setInRuleActive(inStatus);
            objtblRules.setInSimSlot(simSlot);
            objtblRules.setStEmail(email);
            realm.commitTransaction();
        } catch (Exception ex) {
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Changes only the active flag of the matching rule, with the same 1 or 2 result as
     * updateRule.
     */
    public int updateRuleActivate(int Id, int activate1) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            tblRules objtblRules = realm.where(tblRules.class).equalTo("inRuleID", Id).findFirst();
            objtblRules.setInRuleActive(activate1);
            realm.commitTransaction();
        } catch (Exception ex) {
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Changes only the SIM slot of the matching rule, with the same 1 or 2 result as updateRule.
     */
    public int updateSimSlot(int Id, int SimSlot) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            tblRules objtblRules = realm.where(tblRules.class).equalTo("inRuleID", Id).findFirst();
            objtblRules.setInSimSlot(SimSlot);
            realm.commitTransaction();
        } catch (Exception ex) {
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Uses the saved history counter as the new primary key and advances it after the commit. It
     * then stores the highest history id in preferences. Example: a counter of 5 writes history 5,
     * leaves 6 for the next insert and saves 5 as the latest id. Being synchronized keeps two
     * threads sharing this object from taking the same counter value.
     */
    public synchronized void insertHistory(int rule_id,
                                           String message,
                                           String messageTime,
                                           int emailStatus,
                                           String strEmailError,
                                           int inSMSStatus,
                                           String strSMSError) {
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            tblHistories objHistories = realm.createObject(tblHistories.class, moSharedPreferenceManager.getRuleHistoryCount());
            objHistories.setStRuleId(rule_id);
            objHistories.setStMessage(message);
            objHistories.setStMessageTime(messageTime);
            objHistories.setInEmailStatus(emailStatus);
            objHistories.setStEmailError(strEmailError);
            objHistories.setInSMSStatus(inSMSStatus);
            objHistories.setStSMSError(strSMSError);
            realm.commitTransaction();
            int intHistoryCount = moSharedPreferenceManager.getRuleHistoryCount() + 1;
            moSharedPreferenceManager.setRuleHistoryCount(intHistoryCount);
            // Opens its own Realm instance through getLatestHistoryId after the commit, so the
            // newly written row is counted.
            int latestHistoryId = getLatestHistoryId();
            android.util.Log.d(TAG, "insertHistory: " + latestHistoryId);
            moSharedPreferenceManager.setLatestHistoryId(latestHistoryId);
            Log.i(TAG, "insert History");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }
    }

    /**
     * Returns unmanaged copies of the histories whose stRuleId equals ruleId, read inside a
     * transaction. Any error cancels the transaction and is rethrown as a RuntimeException.
     */
    public synchronized ArrayList<tblHistories> findHistoryByIdOld(int ruleId) {
        ArrayList<tblHistories> loHistoryList = new ArrayList<>();
        Realm realm = RealmHelper.openRealm();
        try {
            realm.beginTransaction();
            RealmResults<tblHistories> lotblHistories = realm.where(tblHistories.class).equalTo("stRuleId", ruleId).findAll();
            lotblHistories.load();
            for (tblHistories t : lotblHistories) {
                loHistoryList.add(realm.copyFromRealm(t));
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();

            }
            throw new RuntimeException(ex);
        } finally {
            RealmHelper.closeRealm(realm);

        }

        return loHistoryList;
    }

    /**
     * Returns unmanaged copies of every history whose stRuleId equals ruleId. A query error is
     * printed and the list comes back empty.
     */
    public ArrayList<tblHistories> findHistoryById(int ruleId) {
        ArrayList<tblHistories> loHistoryList = new ArrayList<>();
        Realm realm = RealmHelper.openRealm();
        try {
            RealmResults<tblHistories> lotblHistories = realm.where(tblHistories.class).equalTo("stRuleId", ruleId).findAll();
            loHistoryList.addAll(realm.copyFromRealm(lotblHistories));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            RealmHelper.closeRealm(realm);
        }

        return loHistoryList;
    }

    /**
     * Returns the rule's histories sorted ascending by stMessageTime. That field is a String, so
     * the ordering is by text, and the last element holds the greatest time string. Errors cancel
     * the transaction and are rethrown.
     */
    public synchronized ArrayList<tblHistories> findLastSentTime(int RuleId) {
        ArrayList<tblHistories> loHistoryList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            RealmResults<tblHistories> lotblHistories = realm.where(tblHistories.class).equalTo("stRuleId", RuleId).sort("stMessageTime").findAll();
            lotblHistories.load();
            for (tblHistories t : lotblHistories) {
                loHistoryList.add(realm.copyFromRealm(t));
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();

            }
            throw new RuntimeException(ex);
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return loHistoryList;
    }

    /**
     * An id of 0 returns 0 at once. A status of 0 raises the action-required notification before
     * the row's email status and error are written. A missing row throws and gives 2.
     */
    public int updateHistoryStatusForEmailOld(int id, int status, String error) {
        if (id == 0) {
            return 0;
        }
        Realm realm = null;
        try {

            if (status == 0) {
                Common.showNotification(moContext, moContext.getString(R.string.action_required), "", error, 122);
            }

            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            tblHistories objHistories = realm.where(tblHistories.class).equalTo("inHistoryId", id).findFirst();
            objHistories.setInEmailStatus(status);
            objHistories.setStEmailError(error);
            realm.commitTransaction();

        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }


    /**
     * An id of 0 returns 0 without touching the database. Otherwise a status of 0 first raises the
     * action-required notification with error as its text, and then the row's email status and
     * error are updated. A missing row is skipped inside the transaction but still returns 1; 2
     * means the transaction threw.
     */
    public int updateHistoryStatusForEmail(int historyId, int status, String error) {
        if (historyId == 0) {
            return 0;
        }
        if (status == 0) {
            Common.showNotification(moContext, moContext.getString(R.string.action_required), "", error, 122);
        }

        Realm realm = RealmHelper.openRealm();
        try {
            // executeTransaction commits when the lambda finishes and cancels when it throws, so
            // no transaction is left open.
            realm.executeTransaction((realmTransaction) -> { // Modern Transaction Syntax
                tblHistories existingHistoryToUpdate = realmTransaction.where(tblHistories.class).equalTo("inHistoryId", historyId).findFirst();
                if (existingHistoryToUpdate != null) {
                    existingHistoryToUpdate.setInEmailStatus(status);
                    existingHistoryToUpdate.setStEmailError(error);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Same flow as updateHistoryStatusForEmailOld, but it writes the SMS status and error, and the
     * notification puts the error after a send-failure prefix in a different argument.
     */
    public int updateHistoryStatusForSMSOld(int id,
                                            int sms_status,
                                            String error) {
        if (id == 0) {
            return 0;
        }
        Realm realm = null;
        try {
            if (sms_status == 0) {
                Common.showNotification(moContext, moContext.getString(R.string.action_required), "Unable to send messages out - " + error, "", 122);
            }

            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            tblHistories objHistories = realm.where(tblHistories.class).equalTo("inHistoryId", id).findFirst();
            objHistories.setInSMSStatus(sms_status);
            objHistories.setStSMSError(error);
            realm.commitTransaction();

        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Same flow as updateHistoryStatusForEmail, but it writes the SMS status and error. The
     * notification carries the error after the send-failure prefix in the argument that the email
     * variant leaves empty.
     */
    public int updateHistoryStatusForSMS(int historyId, int status, String error) {
        if (historyId == 0) {
            return 0;
        }
        if (status == 0) {
            Common.showNotification(moContext, moContext.getString(R.string.action_required),
                    "Unable to send messages out - " + error, "",
                    122);
        }
        Realm realm = RealmHelper.openRealm();
        try {
            realm.executeTransaction((realmTransaction) -> { // Modern Transaction Syntax
                tblHistories existingHistoryToUpdate = realmTransaction.where(tblHistories.class).equalTo("inHistoryId", historyId).findFirst();
                if (existingHistoryToUpdate != null) {
                    existingHistoryToUpdate.setInSMSStatus(status);
                    existingHistoryToUpdate.setStSMSError(error);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            return 2;
        } finally {
            RealmHelper.closeRealm(realm);
        }
        return 1;
    }

    /**
     * Finds the highest history id by sorting in descending order and taking the first row. It
     * returns 0 when there are no histories.
     */
    public int getLatestHistoryId1() {

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        tblHistories objHistories = realm.where(tblHistories.class).sort("inHistoryId", Sort.DESCENDING).findFirst();
        realm.commitTransaction();
        int latestHistoryId = objHistories == null ? 0 : objHistories.getInHistoryId();
        realm.close();
        return latestHistoryId;

    }

    /**
     * Takes the max of inHistoryId instead of sorting and returns 0 for an empty table. Because
     * the counter reset starts ids at 1, 0 matches the value the status update methods treat as
     * "no history".
     */
    public int getLatestHistoryId() {
        Realm realm = RealmHelper.openRealm();
        try {
            Number maxId = realm.where(tblHistories.class).max("inHistoryId");
            return (maxId == null) ? 0 : maxId.intValue();
        } finally {
            RealmHelper.closeRealm(realm);
        }
    }
}
