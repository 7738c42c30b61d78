/*
 * Stand-in for the phone's SMS provider (content://sms), which Robolectric lacks: messages kept
 * in a small SQLite table. content://sms/inbox holds the received ones; an insert notifies
 * content://sms, as the phone does when a message arrives.
 */
package com.dranorio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    private static final int INBOX = 1;
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isInbox(Uri uri) {
        return uri.getPathSegments().contains("inbox");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = isInbox(uri) ? "type = " + INBOX + (selection == null ? "" : " AND (" + selection + ")") : selection;
        return helper.getReadableDatabase().query("sms", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isInbox(uri)) row.put("type", INBOX);
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert("sms", null, row);
        getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("sms", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
