package com.galteria.communication.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Codifies the contract for the notifications store: everything the phone and the watch side
 * hand to this app (stream items, navigation, weather, calendar), one payload per row.
 */
public final class NotificationContract {

    private NotificationContract() {
    }

    public static final class Notifications implements BaseColumns {

        public static final String AUTHORITY = "com.galteria.provider.Notifications";
        public static final String TABLE_NAME = "notifications";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /** The id the source gives the payload; one row per id. */
        public static final String COLUMN_NAME_NOTIFICATION_ID = "notificationID";
        /** Simple class name of the payload. */
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_PRIORITY = "priority";
        /** A stream item's {@link NotificationFilters.Category} name. */
        public static final String COLUMN_NAME_FUNCTIONALITY = "functionality";
        /** A stream item's {@link StreamItem.DisplayType} name; NONE hides it. */
        public static final String COLUMN_NAME_DISPLAY_TYPE = "displayType";
        /** A stream item's {@link StreamItem.StreamType} name. */
        public static final String COLUMN_NAME_STREAM = "stream";
        public static final String COLUMN_NAME_OVERVIEW_TOP_TEXT = "overviewTopText";
        public static final String COLUMN_NAME_OVERVIEW_BOTTOM_TEXT = "overviewBottomTest";
        /** The payload, as {@link MessagePayload#encode()} writes it. */
        public static final String COLUMN_NAME_DATA = "data";

        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME_NOTIFICATION_ID + " TEXT UNIQUE, "
                + COLUMN_NAME_TYPE + " TEXT, "
                + COLUMN_NAME_CREATED + " INTEGER, "
                + COLUMN_NAME_PRIORITY + " INTEGER, "
                + COLUMN_NAME_FUNCTIONALITY + " TEXT, "
                + COLUMN_NAME_DISPLAY_TYPE + " TEXT, "
                + COLUMN_NAME_STREAM + " TEXT, "
                + COLUMN_NAME_OVERVIEW_TOP_TEXT + " TEXT, "
                + COLUMN_NAME_OVERVIEW_BOTTOM_TEXT + " TEXT, "
                + COLUMN_NAME_DATA + " BLOB)";

        private static final String SELECTION_ID = COLUMN_NAME_NOTIFICATION_ID + "=?";

        private Notifications() {
        }

        /**
         * The payload of the cursor's current row, or null if it holds none.
         */
        public static MessagePayload originalNotificationFromCursor(Cursor cursor) {
            return MessagePayload.decode(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_NAME_DATA)));
        }

        /**
         * The payload stored under the id, or null.
         */
        public static MessagePayload originalNotificationForId(ContentResolver cr, String notificationID) {
            try (Cursor cursor = cr.query(CONTENT_URI, new String[]{COLUMN_NAME_DATA}, SELECTION_ID,
                    new String[]{notificationID}, null)) {
                return cursor != null && cursor.moveToFirst() ? originalNotificationFromCursor(cursor) : null;
            }
        }

        /**
         * The payloads of the rows the URI names: one row, or the whole table.
         */
        public static List<MessagePayload> originalNotificationForURI(ContentResolver cr, Uri uri) {
            try (Cursor cursor = cr.query(uri, new String[]{COLUMN_NAME_DATA}, null, null, null)) {
                if (cursor == null) {
                    return Collections.emptyList();
                }
                List<MessagePayload> payloads = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    payloads.add(originalNotificationFromCursor(cursor));
                }
                return payloads;
            }
        }

        /**
         * Hides the item from the streams; the row stays.
         */
        public static void setInvisible(ContentResolver cr, String notificationID) {
            batchSetInvisible(cr, new String[]{notificationID});
        }

        public static void batchSetInvisible(ContentResolver cr, String[] notificationIDs) {
            if (notificationIDs.length == 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_DISPLAY_TYPE, StreamItem.DisplayType.NONE.name());
            String[] marks = new String[notificationIDs.length];
            Arrays.fill(marks, "?");
            cr.update(CONTENT_URI, values,
                    COLUMN_NAME_NOTIFICATION_ID + " IN (" + TextUtils.join(",", marks) + ")", notificationIDs);
        }
    }
}
