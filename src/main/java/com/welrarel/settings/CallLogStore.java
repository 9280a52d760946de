package com.welrarel.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The call log: this app's VoIP calls in SQLite, and the phone's regular calls from the system call
 * log. getCallLog kinds: 1 all, newest first; 2 VoIP; 3 regular.
 */
public class CallLogStore extends SQLiteOpenHelper {
    private static final String TABLE = "calls";
    private final Context context;

    public CallLogStore(Context context) {
        super(context, "call_log.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                + " phone_type TEXT, type INTEGER, timestamp TEXT, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void save(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("number", entry.getNumber());
        values.put("phone_type", entry.getPhoneType());
        values.put("type", entry.getType());
        values.put("timestamp", entry.getTimestamp());
        values.put("duration", entry.getDuration());
        entry.setId(getWritableDatabase().insert(TABLE, null, values));
    }

    public void deleteEntry(long id) {
        String[] args = {String.valueOf(Math.abs(id))};
        if (id >= 0) {
            getWritableDatabase().delete(TABLE, "_id=?", args);
        } else {
            try {
                context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", args);
            } catch (SecurityException e) {
            }
        }
    }

    public List<CallLogEntry> loadEntries() {
        List<CallLogEntry> entries = new ArrayList<CallLogEntry>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null,
                "CAST(timestamp AS INTEGER) DESC");
        while (cursor.moveToNext()) {
            CallLogEntry entry = new CallLogEntry();
            entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            entry.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            entry.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
            entry.setPhoneType(cursor.getString(cursor.getColumnIndexOrThrow("phone_type")));
            entry.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            entry.setTimestamp(cursor.getString(cursor.getColumnIndexOrThrow("timestamp")));
            entry.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    /**
     * The system call log's calls; none when it cannot be read.
     */
    private List<CallLogEntry> loadRegularCalls() {
        List<CallLogEntry> entries = new ArrayList<CallLogEntry>();
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID,
                    CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                    CallLog.Calls.DURATION}, null, null, CallLog.Calls.DATE + " DESC");
        } catch (SecurityException e) {
            return entries;
        }
        if (cursor == null) {
            return entries;
        }
        while (cursor.moveToNext()) {
            CallLogEntry entry = new CallLogEntry();
            entry.setId(-cursor.getLong(0));
            entry.setName(cursor.isNull(1) ? "Unknown" : cursor.getString(1));
            entry.setNumber(cursor.getString(2));
            entry.setType(cursor.getInt(3));
            entry.setTimestamp(String.valueOf(cursor.getLong(4)));
            entry.setDuration(String.valueOf(cursor.getLong(5) * 1000));
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    public List<CallLogEntry> getCallLog(int kind) {
        if (kind == 2) {
            return loadEntries();
        } else if (kind == 3) {
            return loadRegularCalls();
        }
        List<CallLogEntry> entries = loadEntries();
        entries.addAll(loadRegularCalls());
        Collections.sort(entries, (a, b) -> Long.compare(Long.parseLong(b.getTimestamp()),
                Long.parseLong(a.getTimestamp())));
        return entries;
    }
}
