/*
 * Writes one error row into the analytics table through its content provider URI, stamped with a
 * caller-given time and version. The only instance is private, so the static logError and the
 * table constants are the whole interface.
 */
package com.galteria.data.object.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * The analytics log the companion app uploads: one row per logged error.
 */
public final class AnalyticsLog implements BaseColumns {

    public static final String AUTHORITY = "com.galteria.provider.Analytics";
    public static final String TABLE_NAME = "analytics_log";
    /**
     * Provider URI built from the authority and table name; logError inserts into it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_VERSION = "version";
    public static final String COLUMN_NAME_MESSAGE = "message";
    public static final String COLUMN_NAME_STACK_TRACE = "stackTrace";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_TIMESTAMP + " INTEGER, "
            + COLUMN_NAME_VERSION + " TEXT, "
            + COLUMN_NAME_MESSAGE + " TEXT, "
            + COLUMN_NAME_STACK_TRACE + " TEXT)";

    private AnalyticsLog() {
    }

    public static void logError(long timestamp, String version, Throwable error, ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TIMESTAMP, timestamp);
        values.put(COLUMN_NAME_VERSION, version);
        // String.valueOf gives the throwable's toString, usually its class name and message, or
        // "null" for a null error.
        values.put(COLUMN_NAME_MESSAGE, String.valueOf(error));
        // The full stack trace goes into its own column, separate from the one-line message.
        values.put(COLUMN_NAME_STACK_TRACE, Log.getStackTraceString(error));
        resolver.insert(CONTENT_URI, values);
    }
}
