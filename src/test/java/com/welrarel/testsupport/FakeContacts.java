/*
 * Answers contacts queries from a shared static list: install empties that list and registers this
 * provider under the contacts authority, and from then on every query on that authority is built
 * from ROWS, whatever the URI, selection or sort order. Inserts, updates and deletes change
 * nothing.
 */
package com.welrarel.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts under Robolectric: every query answers the rows in ROWS (column to value),
 * with the columns asked for, or the first row's columns when none are.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Shared by all instances and tests, and holds one map per row keyed by column name; tests
     * fill it after install, because install clears it.
     */
    public static final List<Map<String, Object>> ROWS = new ArrayList<>();

    /**
     * Clearing before registering keeps rows from an earlier test out of the new provider's
     * answers.
     */
    public static void install() {
        ROWS.clear();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // With no projection and no rows, a lone _id column keeps the cursor valid; otherwise the
        // first row's keys are used, so a column found only in later rows is left out.
        String[] columns = projection != null ? projection
                : ROWS.isEmpty() ? new String[]{"_id"} : ROWS.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : ROWS) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A column a row lacks comes out as null, e.g. projection {_id, display_name} over
                // a row holding only _id gives {that id, null}.
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are accepted and ignored: insert returns no URI, and delete and update report zero
     * rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
