/*
 * Defines the requests table, with its authority, URI, columns and SQL, and turns a Message into a
 * row. contentValuesFor stamps each row with the current time and stores the whole encoded
 * message. It also copies destination, action and payload type into plain columns, so rows can be
 * filtered without decoding.
 */
package com.galteria.server.request;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.communication.messages.Message;

/**
 * The queue of requests the companion app carries to their destination: one row per Message.
 */
public final class RequestsContract {

    private RequestsContract() {
    }

    public static final class Requests implements BaseColumns {

        public static final String AUTHORITY = "com.galteria.provider.Requests";
        public static final String TABLE_NAME = "requests";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String COLUMN_NAME_DESTINATION = "destination";
        public static final String COLUMN_NAME_ACTION = "action";
        /** Simple class name of the message's payload. */
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CREATED = "created";
        /** The whole message, as {@link Message#encode()} writes it. */
        public static final String COLUMN_NAME_DATA = "data";

        /**
         * With AUTOINCREMENT, ids of deleted rows are not handed out again; created holds ms since
         * the epoch as contentValuesFor writes it.
         */
        public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME_DESTINATION + " TEXT, "
                + COLUMN_NAME_ACTION + " TEXT, "
                + COLUMN_NAME_TYPE + " TEXT, "
                + COLUMN_NAME_CREATED + " INTEGER, "
                + COLUMN_NAME_DATA + " BLOB)";

        private Requests() {
        }

        public static ContentValues contentValuesFor(Message message) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_DESTINATION, message.getDestination());
            // Stores the enum constant's name, so renaming a constant changes the text written.
            values.put(COLUMN_NAME_ACTION, message.getAction().name());
            // A message without a payload gets a null type, which an SQL "type=?" filter never
            // matches.
            values.put(COLUMN_NAME_TYPE, message.getPayload() == null ? null : message.getPayload().getClass().getSimpleName());
            values.put(COLUMN_NAME_CREATED, System.currentTimeMillis());
            values.put(COLUMN_NAME_DATA, message.encode());
            return values;
        }
    }
}
