/*
 * Shared part of the stand-ins for the phone's contacts and call-log providers (ContactsProvider,
 * CallLogProvider): each URI path is a table of an in-memory SQLite database, queried with the
 * caller's projection, selection, arguments and sort order as the system providers take them.
 */
package com.lorsalix.uslink.stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public abstract class TableProvider extends ContentProvider {

    /** Per provider class, the database of the instance registered last (an earlier test's). */
    private static final Map<Class<?>, SQLiteDatabase> OPEN = new HashMap<>();

    private final Map<String, String> tables = new HashMap<>();
    private SQLiteDatabase db;

    /** The CREATE TABLE statements. */
    protected abstract String[] schema();

    /** Serves the table under this URI path (without the leading slash). */
    protected void table(String path, String table) {
        tables.put(path, table);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema())
            db.execSQL(sql);
        synchronized (OPEN) {
            SQLiteDatabase previous = OPEN.put(getClass(), db);
            if (previous != null)
                previous.close();
        }
        return true;
    }

    private String table(Uri uri) {
        String table = tables.get(uri.getPath().substring(1));
        if (table == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
