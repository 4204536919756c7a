/*
 * Stand-in for the SmartWatch extension library (not served by any registry): reads and writes
 * this extension's rows in the host's notification provider. Each call answers -1 on failure.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public final class NotificationUtil {

    private static final String LOG_TAG = "NotificationUtil";

    /** Selects the events of this package's sources. */
    private static final String OWN_EVENTS = Notification.EventColumns.SOURCE_ID + " IN (SELECT "
            + Notification.SourceColumns._ID + " FROM " + Notification.Source.URI.getLastPathSegment() + " WHERE "
            + Notification.SourceColumns.PACKAGE_NAME + " = ?)";

    private NotificationUtil() {
    }

    /** The host's id of the source registered under extensionSpecificId, or -1. */
    public static long getSourceId(Context context, String extensionSpecificId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Notification.Source.URI,
                    new String[] { Notification.SourceColumns._ID },
                    Notification.SourceColumns.PACKAGE_NAME + " = ? AND "
                            + Notification.SourceColumns.EXTENSION_SPECIFIC_ID + " = ?",
                    new String[] { context.getPackageName(), extensionSpecificId }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to query source", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /** Deletes all events of this extension; returns how many, or -1. */
    public static int deleteAllEvents(Context context) {
        try {
            return context.getContentResolver().delete(Notification.Event.URI, OWN_EVENTS,
                    new String[] { context.getPackageName() });
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to delete events", e);
            return -1;
        }
    }

    /** Marks all events of this extension read; returns how many, or -1. */
    public static int markAllEventsAsRead(Context context) {
        ContentValues values = new ContentValues();
        values.put(Notification.EventColumns.READ_STATUS, true);
        try {
            return context.getContentResolver().update(Notification.Event.URI, values, OWN_EVENTS,
                    new String[] { context.getPackageName() });
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to mark events read", e);
            return -1;
        }
    }
}
