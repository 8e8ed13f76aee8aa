/*
 * SQLite store that keeps one row per log entry. insertLog appends rows. getLastId snapshots the
 * highest id, getLogsUpTo reads every row up to that id as JSON in insertion order, and
 * deleteLogsUpTo removes exactly those rows. Reading and deleting with the same id means rows
 * inserted between the two calls are neither returned nor deleted, so they wait for the next
 * round.
 */
package com.dianping.codelog.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * SqliteAppender 的日志表，每条日志一行。
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String TAG = DBHelper.class.getSimpleName();
    private static final String DB_NAME = "codelog.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "codelog";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids growing and never reuses an id after a delete, which keeps the
        // id snapshot used for read and delete a valid boundary.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                   + " type TEXT, time INTEGER, tag TEXT, message TEXT)");
    }

    /**
     * Only schema version 1 exists, so there is no migration step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertLog(String type, long time, String tag, String message) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("time", time);
        values.put("tag", tag);
        values.put("message", message);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public long getLastId() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(_id) FROM " + TABLE, null);
        try {
            // MAX over an empty table still returns one row whose value is NULL, so the
            // moveToFirst branch is taken even then.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<JSONObject> getLogsUpTo(long lastId) {
        ArrayList<JSONObject> logs = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"type", "time", "tag", "message"},
                                                    "_id <= ?", new String[]{String.valueOf(lastId)}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // formatMessage returns null when JSON building fails, and that null is added to
                // the list as is.
                logs.add(UploadUtils.formatMessage(cursor.getString(0), cursor.getLong(1),
                                                   cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return logs;
    }

    public void deleteLogsUpTo(long lastId) {
        // Uses the same inclusive bound as getLogsUpTo, so exactly the rows that were read are
        // removed.
        getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(lastId)});
    }
}
