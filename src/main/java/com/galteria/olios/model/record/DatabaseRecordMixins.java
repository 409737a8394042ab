/*
 * Builds content URIs under one provider authority and reads a table's rows into DatabaseRecord
 * objects. A RecordFactory supplies a fresh empty record for each row, and that record fills
 * itself from the cursor. An instance from the same factory also names the table. firstRecord
 * reads every matching row through allRecords and keeps the first.
 */
package com.galteria.olios.model.record;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the companion app keeps its records, and how they are read back from its tables.
 */
public final class DatabaseRecordMixins {

    public static final String AUTHORITY = "com.galteria.provider.Records";

    private DatabaseRecordMixins() {
    }

    public static Uri baseUriForTable(String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableName);
    }

    public static Uri baseUriForTable(RecordFactory<?> factory) {
        // A throwaway instance is made only to ask for its table URI.
        return factory.getRecordInstance().tableUri();
    }

    /** The first matching row of the factory's table, or null when there is none. */
    public static <T extends DatabaseRecord> T firstRecord(ContentResolver resolver, RecordFactory<T> factory,
                                                          String selection, String[] selectionArgs) {
        List<T> records = allRecords(resolver, factory, selection, selectionArgs);
        return records.isEmpty() ? null : records.get(0);
    }

    public static <T extends DatabaseRecord> List<T> allRecords(ContentResolver resolver, RecordFactory<T> factory,
                                                               String selection, String[] selectionArgs) {
        List<T> records = new ArrayList<>();
        // A null projection asks for every column, since each record reads its own columns by
        // name.
        Cursor cursor = resolver.query(baseUriForTable(factory), null, selection, selectionArgs, null);
        // A null cursor yields an empty list rather than an error.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    T record = factory.getRecordInstance();
                    record.readFrom(cursor);
                    records.add(record);
                }
            } finally {
                cursor.close();
            }
        }
        return records;
    }
}
