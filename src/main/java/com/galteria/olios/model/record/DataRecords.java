package com.galteria.olios.model.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * The user's and the units' data that the phone syncs to the companion app: one row per record
 * with its type (unit data also with the key of its unit) and the record itself as JSON, whose
 * names are the record's fields without their "m" prefix.
 */
public final class DataRecords implements BaseColumns {

    public static final String USER_TABLE_NAME = "user_data";
    public static final String UNIT_TABLE_NAME = "unit_data";
    public static final Uri USER_CONTENT_URI = DatabaseRecordMixins.baseUriForTable(USER_TABLE_NAME);
    public static final Uri UNIT_CONTENT_URI = DatabaseRecordMixins.baseUriForTable(UNIT_TABLE_NAME);

    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_KEY = "record_key";
    public static final String COLUMN_NAME_DATA = "data";

    public static final String SQL_CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_TYPE + " TEXT UNIQUE, "
            + COLUMN_NAME_DATA + " TEXT)";
    public static final String SQL_CREATE_UNIT_TABLE = "CREATE TABLE " + UNIT_TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_TYPE + " TEXT, "
            + COLUMN_NAME_KEY + " TEXT, "
            + COLUMN_NAME_DATA + " TEXT, "
            + "UNIQUE (" + COLUMN_NAME_TYPE + ", " + COLUMN_NAME_KEY + "))";

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            String name = field.getName();
            return name.matches("m[A-Z].*") ? Character.toLowerCase(name.charAt(1)) + name.substring(2) : name;
        }
    }).create();

    private DataRecords() {
    }

    /** The JSON of the first matching record, or null when there is none. */
    public static String readData(ContentResolver resolver, Uri tableUri, String selection, String[] selectionArgs) {
        Cursor cursor = resolver.query(tableUri, new String[]{COLUMN_NAME_DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static <T> T parse(String data, Type recordType) {
        return data == null ? null : GSON.<T>fromJson(data, recordType);
    }

    /** The user's record of this type, or null when there is none. */
    public static <T> T userRecord(ContentResolver resolver, String type, Class<T> recordClass) {
        return parse(readData(resolver, USER_CONTENT_URI, COLUMN_NAME_TYPE + "=?", new String[]{type}), recordClass);
    }

    public static void saveUserRecord(ContentResolver resolver, String type, Object record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TYPE, type);
        values.put(COLUMN_NAME_DATA, GSON.toJson(record));
        if (resolver.update(USER_CONTENT_URI, values, COLUMN_NAME_TYPE + "=?", new String[]{type}) == 0) {
            resolver.insert(USER_CONTENT_URI, values);
        }
    }
}
