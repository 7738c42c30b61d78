/*
 * Stores forwarding history in a SQLite table named tblHistories, inside a database file of the
 * same name at version 1. Each method opens the database itself; insertHistory,
 * getAllDetailHistory and deleteHistory close it before returning. Rows are read back into
 * MessageHistory objects, and the two read methods fill different fields.
 */
package com.dranorio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MessageHistoryManager extends SQLiteOpenHelper {
    private String TAG = "MessageHistoryManager";

    public MessageHistoryManager(Context context) {
        super(context, "tblHistories", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // inHistoryId is generated by AUTOINCREMENT; stMessageTime is TEXT, so times come back
        // exactly as the caller formatted them.
        String mstCreateQuery = "CREATE TABLE " + "tblHistories" + "("
                + "inHistoryId" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "stRuleId" + " INTEGER,"
                + "inMessageId" + " INTEGER,"

                + "stMessageTime" + " TEXT "
                + ")";

        db.execSQL(mstCreateQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }


    /**
     * Returns the new row ID, or -1 if SQLite rejects the insert.
     */
    public long insertHistory(Context mContext, int StRuleId, int inMessageId, String stMessageTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("stRuleId", StRuleId);
        values.put("inMessageId", inMessageId);
        values.put("stMessageTime", stMessageTime);

        long inId = db.insert("tblHistories", null, values);
        db.close();
        return inId;
    }

    public ArrayList<MessageHistory> getAllDetailHistory() {
        ArrayList<MessageHistory> messageHistories = new ArrayList<MessageHistory>();
        String selectQuery = "SELECT  * FROM " + "tblHistories";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                MessageHistory messageHistory = new MessageHistory();
                messageHistory.setMiHistoryId(c.getInt(c.getColumnIndex("inHistoryId")));
                messageHistory.setMiRuleId(c.getInt(c.getColumnIndex("stRuleId")));
                // The integer in inMessageId is read as text into mstMessage here, whereas
                // findHistoryById puts it in mstMessageID.
                messageHistory.setMstMessage(c.getString(c.getColumnIndex("inMessageId")));
                messageHistory.setMstMessageTimeDate(c.getString(c.getColumnIndex("stMessageTime")));

                messageHistories.add(messageHistory);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return messageHistories;
    }

    /**
     * Filters on the stRuleId column, returning every row for that rule or an empty list. The rule
     * ID and message text are not selected, so those fields stay 0 and null.
     */
    public ArrayList<MessageHistory> findHistoryById(int inRuleId) {
        ArrayList<MessageHistory> messageHistories = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("tblHistories", new String[]{"inHistoryId","inMessageId", "stMessageTime"}, "stRuleId=?",
                new String[]{String.valueOf(inRuleId)}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                MessageHistory messageHistory = new MessageHistory();
                messageHistory.setMiHistoryId(cursor.getInt(cursor.getColumnIndex("inHistoryId")));
                messageHistory.setMstMessageID(cursor.getInt(cursor.getColumnIndex("inMessageId")));
                messageHistory.setMstMessageTimeDate(cursor.getString(cursor.getColumnIndex("stMessageTime")));
                messageHistories.add(messageHistory);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return messageHistories;
    }


    /**
     * Removes every row with this message ID, across all rules; the deleted count is only logged.
     */
    public void deleteHistory(int inMessageId) {
        SQLiteDatabase db = this.getWritableDatabase();
        int liDeleteResponse = db.delete("tblHistories", "inMessageId = ?",
                new String[]{String.valueOf(inMessageId)});

        Log.i("liDeleteResponse", "" + liDeleteResponse);

        db.close();
    }


}
