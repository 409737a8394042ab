/*
 * Reads the phone's now-playing row into an object through readFrom, and returns a paused, empty,
 * unknown-position record when no row exists. The state is stored as the MediaState constant's
 * name in a text column. toString formats every field for logging.
 */
package com.galteria.data.object.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

/**
 * What the phone is playing: artist (top text), title (bottom text), state, and position and
 * length in ms (a negative position or a 0 length is unknown). Nothing, paused, until reported.
 */
public class MediaControl extends DatabaseRecord {

    /**
     * Stored by constant name, so a rename changes which stored values readFrom can read back.
     */
    public enum MediaState {
        Playing, Paused
    }

    public static final String TABLE_NAME = "media_control";
    public static final String COLUMN_NAME_TOP_TEXT = "top_text";
    public static final String COLUMN_NAME_BOTTOM_TEXT = "bottom_text";
    public static final String COLUMN_NAME_MEDIA_STATE = "media_state";
    public static final String COLUMN_NAME_CURRENT_TIME = "current_time";
    public static final String COLUMN_NAME_DURATION = "duration";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_TOP_TEXT + " TEXT, "
            + COLUMN_NAME_BOTTOM_TEXT + " TEXT, "
            + COLUMN_NAME_MEDIA_STATE + " TEXT, "
            + COLUMN_NAME_CURRENT_TIME + " INTEGER, "
            + COLUMN_NAME_DURATION + " INTEGER)";

    private static final RecordFactory<MediaControl> FACTORY = new RecordFactory<MediaControl>() {
        @Override
        public MediaControl getRecordInstance() {
            return new MediaControl();
        }
    };

    /**
     * These defaults are what mediaControl returns when the table is empty.
     */
    private String mTopText = "";
    private String mBottomText = "";
    private MediaState mMediaState = MediaState.Paused;
    private int mCurrentTime = -1;
    private int mDuration;

    public static MediaControl mediaControl(ContentResolver resolver) {
        // Null selection takes the first row the query returns.
        MediaControl mediaControl = DatabaseRecordMixins.firstRecord(resolver, FACTORY, null, null);
        return mediaControl == null ? new MediaControl() : mediaControl;
    }

    public String getTopText() {
        return mTopText;
    }

    public String getBottomText() {
        return mBottomText;
    }

    public MediaState getMediaState() {
        return mMediaState;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public int getDuration() {
        return mDuration;
    }

    @Override
    public String toString() {
        // For example, "Artist - Title, Playing, 15000/180000 ms".
        return String.format("MediaControl{%s - %s, %s, %d/%d ms}", mTopText, mBottomText, mMediaState, mCurrentTime,
                mDuration);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        mTopText = getString(cursor, COLUMN_NAME_TOP_TEXT);
        mBottomText = getString(cursor, COLUMN_NAME_BOTTOM_TEXT);
        // Enum.valueOf needs an exact name match: other text throws IllegalArgumentException, and
        // null throws NullPointerException.
        mMediaState = MediaState.valueOf(getString(cursor, COLUMN_NAME_MEDIA_STATE));
        mCurrentTime = getInt(cursor, COLUMN_NAME_CURRENT_TIME);
        // Position and length are read as int milliseconds.
        mDuration = getInt(cursor, COLUMN_NAME_DURATION);
    }
}
