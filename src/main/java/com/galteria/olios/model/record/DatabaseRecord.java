package com.galteria.olios.model.record;

import android.database.Cursor;
import android.net.Uri;

/**
 * A record the companion app keeps as a row of its own table, one column per field.
 */
public abstract class DatabaseRecord {

    protected abstract String tableName();

    /** Reads this record from the cursor's current row. */
    protected abstract void readFrom(Cursor cursor);

    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(tableName());
    }

    protected static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
