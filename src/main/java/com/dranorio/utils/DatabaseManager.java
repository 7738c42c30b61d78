/*
 * Keeps SMS forwarding rules in a tblRules table and SMS error codes in tblSMSErrorCodes, both
 * created in one SQLite file by onCreate. Callers add, read, list, update and delete rules by
 * their autoincrement inRuleID. Adding a rule also bumps a counter in shared preferences and shows
 * a toast. Deleting a rule's history goes through MessageHistoryManager's separate database. Most
 * methods open the database, run one statement and close it again.
 */
package com.dranorio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranorio.R;
import com.dranorio.manager.SharedPreferenceManager;

import java.util.ArrayList;

public class DatabaseManager extends SQLiteOpenHelper {
    private String TAG = "DatabaseManager";
    /**
     * Replaced with a new instance on every insertRule call, using that call's context.
     */
    SharedPreferenceManager sharedPreferenceManager;
    /**
     * Kept only so deleteMessageHistory can open MessageHistoryManager's database.
     */
    Context moContext;

    public DatabaseManager(Context context) {
        // The file name and the table name are the same string; version 1 means onCreate runs
        // once, when the file does not yet exist.
        super(context, "tblRules", null, 1);
        moContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // inRuleActive and intMsgCount are not set by insertRule or updateRule, so a new row
        // leaves them NULL.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + "tblRules"
                + "(" + "inRuleID" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "stRuleName" + " TEXT,"
                + "stSenderNumber" + " TEXT,"
                + "stSenderName" + " TEXT,"
                + "stFilterWord" + " TEXT,"
                + "stReceiverNumber" + " TEXT,"
                + "inRuleActive" + " INTEGER,"
                + "stReceiverName" + " TEXT,"
                + "intMsgCount" + " INTEGER "
                + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);
        String CREATE_TABLE_SMS_ERROR_CODE = "CREATE TABLE tblSMSErrorCodes(inSMSErrorID INTEGER PRIMARY KEY AUTOINCREMENT,inCode INTEGER,stValue TEXT,stDescription TEXT )";
        db.execSQL(CREATE_TABLE_SMS_ERROR_CODE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertSmsError(Context mContext, String value, String name,String description) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // value goes into an INTEGER column; SQLite's type affinity stores numeric text such as
        // "3" as the integer 3.
        values.put("inCode", value);
        values.put("stValue", name);
        values.put("stDescription", description);
        db.insert("tblSMSErrorCodes", null, values);
        db.close();
    }

    /**
     * Returns the new inRuleID, or -1 if SQLite rejects the insert; the counter bump and toast
     * happen either way.
     */
    public long insertRule(Context mContext, String rule_Name, String senderNumber, String senderName, String filterWord, String receiverNumber, String receiverName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("stRuleName", rule_Name);
        values.put("stSenderNumber", senderNumber);
        values.put("stSenderName", senderName);
        values.put("stFilterWord", filterWord);
        values.put("stReceiverNumber", receiverNumber);
        values.put("stReceiverName", receiverName);
        long insertID = db.insert("tblRules", null, values);
        db.close();

        sharedPreferenceManager = new SharedPreferenceManager(mContext);
        // Adds one to the stored count, so after three inserts starting from 0 it reads 3; deletes
        // never lower it.
        int stRuleIncrement = sharedPreferenceManager.getRuleIncrement() + 1;
        sharedPreferenceManager.setRuleIncrement(stRuleIncrement);

        Common.toastMsgShort(mContext.getResources().getString(R.string.add_rule_Success), mContext);

        return insertID;
    }

    /**
     * The id must match an existing row: with no match moveToFirst leaves the cursor before the
     * first row and the column reads below throw.
     */
    public MessageInfo getRuleById(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("tblRules", new String[]{
                        "inRuleID",
                        "stRuleName",
                        "stSenderNumber",
                        "stSenderName",
                        "stFilterWord",
                        "stReceiverNumber",
                        "stReceiverName",
                        "intMsgCount",
                },
                "inRuleID" + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        MessageInfo arrRule = null;
        // Only seven values go to the constructor; intMsgCount is queried but not passed.
        arrRule = new MessageInfo(
                cursor.getInt(cursor.getColumnIndex("inRuleID")),
                cursor.getString(cursor.getColumnIndex("stRuleName")),
                cursor.getString(cursor.getColumnIndex("stSenderNumber")),
                cursor.getString(cursor.getColumnIndex("stSenderName")),
                cursor.getString(cursor.getColumnIndex("stFilterWord")),
                cursor.getString(cursor.getColumnIndex("stReceiverNumber")),
                cursor.getString(cursor.getColumnIndex("stReceiverName")));

        cursor.close();
        return arrRule;
    }

    public ArrayList<MessageInfo> getAllDetail() {
        ArrayList<MessageInfo> arrAllDetail = new ArrayList<MessageInfo>();
        // SELECT * is safe against column order because each value is looked up by column name.
        String selectQuery = "SELECT  * FROM " + "tblRules";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table makes moveToFirst return false, so the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setMruleId(cursor.getInt(cursor.getColumnIndex("inRuleID")));
                messageInfo.setMruleName(cursor.getString(cursor.getColumnIndex("stRuleName")));
                messageInfo.setMruleFromNumber(cursor.getString(cursor.getColumnIndex("stSenderNumber")));
                messageInfo.setMruleFromName(cursor.getString(cursor.getColumnIndex("stSenderName")));
                messageInfo.setMruleFilterWord(cursor.getString(cursor.getColumnIndex("stFilterWord")));
                messageInfo.setMruleReceiverNumber(cursor.getString(cursor.getColumnIndex("stReceiverNumber")));
                messageInfo.setMruleReceiverName(cursor.getString(cursor.getColumnIndex("stReceiverName")));
                messageInfo.setMruleMsgCount(cursor.getInt(cursor.getColumnIndex("intMsgCount")));

                arrAllDetail.add(messageInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return arrAllDetail;
    }

    /**
     * Removes at most one row because inRuleID is the primary key; an unknown id deletes nothing.
     */
    public void deleteRuleById(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("tblRules", "inRuleID" + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    public void deleteMessageHistory(int id) {
        // The history rows live in MessageHistoryManager's database, keyed by stRuleId.
        SQLiteDatabase db = new MessageHistoryManager(moContext).getWritableDatabase();
        db.delete("tblHistories", "stRuleId" + " = ?",
                new String[]{String.valueOf(id)});
        // Rule and history deletes run on two separate databases, so removing both is not atomic;
        // callers issue the two calls one after another.
        db.close();
    }


    public int updateRule(Context mContext, int rule_id, String rule_Name, String senderNumber,
                          String senderName, String filterWord, String receiverNumber, String receiverName) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("stRuleName", rule_Name);
        values.put("stSenderNumber", senderNumber);
        values.put("stSenderName", senderName);
        values.put("stFilterWord", filterWord);
        values.put("stReceiverNumber", receiverNumber);
        values.put("stReceiverName", receiverName);

        // Returns the number of rows changed: 1 for an existing id, 0 otherwise. inRuleActive and
        // intMsgCount keep their old values.
        return db.update("tblRules", values, "inRuleID" + " = ?",
                new String[]{String.valueOf(rule_id)});
    }

}
