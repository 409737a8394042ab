package com.galteria.communication.notifications;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.concurrent.TimeUnit;

/**
 * Codifies the contract for the activity levels: how much came in from the phone in each
 * 12-minute bucket, a level from 0 (none) up.
 */
public final class ActivityLevelsContract implements BaseColumns {

    public static final String AUTHORITY = "com.galteria.provider.ActivityLevels";
    public static final String TABLE_NAME = "activity_levels";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /** Start of the bucket, in ms. */
    public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_NAME_LEVEL = "level";

    public static final String[] ALL_COLUMNS = {COLUMN_NAME_TIMESTAMP, COLUMN_NAME_LEVEL};

    /** The store's sort order "time descending": newest bucket first. */
    public static final String SORT_TIME_DESCENDING = "TD";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_TIMESTAMP + " INTEGER, "
            + COLUMN_NAME_LEVEL + " INTEGER)";

    private static final long BUCKET = TimeUnit.MINUTES.toMillis(12);

    private ActivityLevelsContract() {
    }

    /**
     * The number of the 12-minute bucket that holds now, counted from the epoch.
     */
    public static long findCurrent12MinBucket() {
        return System.currentTimeMillis() / BUCKET;
    }
}
