/*
 * Stand-in for the watch's host app (its LiveWare manager), which cannot be had here: the host's
 * provider over SQLite, holding registered extensions, their notification sources and the events.
 * It belongs to the host, not to the app, so the app's manifest does not declare it; tests do the
 * host's part and register it with Robolectric.setupContentProvider at Notification.AUTHORITY.
 */
package com.sonyericsson.extras.liveware.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class HostProvider extends ContentProvider {

    private static final List<String> TABLES = Arrays.asList("extension", "source", "event");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "liveware_host.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE extension (_id INTEGER PRIMARY KEY, package_name TEXT,"
                        + " extension_key TEXT, name TEXT, configuration_activity TEXT,"
                        + " configuration_text TEXT, icon_uri TEXT)");
                db.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY, package_name TEXT,"
                        + " extension_specific_id TEXT, name TEXT, icon_uri TEXT, text_to_speech TEXT,"
                        + " action_1 TEXT, action_2 TEXT)");
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY, source_id INTEGER,"
                        + " display_name TEXT, message TEXT, personal TEXT, profile_image_uri TEXT,"
                        + " published_time INTEGER, read_status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
