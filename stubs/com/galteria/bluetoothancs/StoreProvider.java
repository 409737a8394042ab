/*
 * Stand-in for the companion app (package com.galteria.bluetoothancs, another program on the
 * watch) and its data store: the content providers behind the contracts' authorities, on one
 * SQLite database. The tables are the contracts' own schema; a URI's first path segment names
 * the table and a second one the row id. Every write notifies the URI's observers. The sort order
 * "TD" reads as newest first (ActivityLevelsContract); a queued request for the watch side is
 * applied to the notifications store by WatchSide. The face mode of the user's "watch-ui" record
 * becomes the current look's format, notified only when it changes.
 */
package com.galteria.bluetoothancs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.data.object.alarm.Alarm;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.olios.model.record.DataRecords;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.looks.LooksContract;
import com.galteria.server.request.RequestsContract;

import java.util.List;

public class StoreProvider extends ContentProvider {

    /** The authorities this store serves. */
    public static final String[] AUTHORITIES = {
            RequestsContract.Requests.AUTHORITY,
            AnalyticsLog.AUTHORITY,
            DatabaseRecordMixins.AUTHORITY,
            NotificationContract.Notifications.AUTHORITY,
            ActivityLevelsContract.AUTHORITY,
            LooksContract.Looks.AUTHORITY,
            LooksContract.CurrentLook.AUTHORITY,
    };

    private static final String[] SCHEMA = {
            RequestsContract.Requests.SQL_CREATE_TABLE,
            AnalyticsLog.SQL_CREATE_TABLE,
            DataRecords.SQL_CREATE_USER_TABLE,
            DataRecords.SQL_CREATE_UNIT_TABLE,
            PhoneCallStatus.SQL_CREATE_TABLE,
            BluetoothStatus.SQL_CREATE_TABLE,
            PairingProgress.SQL_CREATE_TABLE,
            MediaControl.SQL_CREATE_TABLE,
            FileTransfer.SQL_CREATE_TABLE,
            Alarm.SQL_CREATE_TABLE,
            NotificationContract.Notifications.SQL_CREATE_TABLE,
            ActivityLevelsContract.SQL_CREATE_TABLE,
            LooksContract.Looks.SQL_CREATE_TABLE,
            LooksContract.CurrentLook.SQL_CREATE_TABLE,
    };

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "companion-store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        if (uri.getPathSegments().size() > 1) {
            builder.appendWhere(BaseColumns._ID + "=" + Long.parseLong(uri.getLastPathSegment()));
        }
        if (ActivityLevelsContract.SORT_TIME_DESCENDING.equals(sortOrder)) {
            sortOrder = ActivityLevelsContract.COLUMN_NAME_TIMESTAMP + " DESC";
        }
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        notifyChange(uri);
        if (id >= 0) {
            copyFaceMode(uri, values);
        }
        if (RequestsContract.Requests.TABLE_NAME.equals(table(uri))) {
            Uri applied = WatchSide.apply(mHelper.getWritableDatabase(), values);
            if (applied != null) {
                notifyChange(applied);
            }
        }
        return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, rowSelection(uri, selection), selectionArgs);
        notifyChange(uri);
        if (count > 0) {
            copyFaceMode(uri, values);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), rowSelection(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.galteria." + table(uri);
    }

    private void copyFaceMode(Uri uri, ContentValues values) {
        if (!DataRecords.USER_TABLE_NAME.equals(table(uri))
                || !WatchUi.TYPE_NAME.equals(values.getAsString(DataRecords.COLUMN_NAME_TYPE))) {
            return;
        }
        WatchUi watchUi = DataRecords.parse(values.getAsString(DataRecords.COLUMN_NAME_DATA), WatchUi.class);
        if (watchUi == null || watchUi.getWatchFaceMode() == null) {
            return;
        }
        String format = watchUi.getWatchFaceMode().name();
        ContentValues look = new ContentValues();
        look.put(LooksContract.CurrentLook.COLUMN_NAME_FORMAT, format);
        if (mHelper.getWritableDatabase().update(LooksContract.CurrentLook.TABLE_NAME, look,
                LooksContract.CurrentLook.COLUMN_NAME_FORMAT + " IS NOT ?", new String[]{format}) > 0) {
            notifyChange(LooksContract.CurrentLook.CONTENT_URI);
        }
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("No table in " + uri);
        }
        return segments.get(0);
    }

    private static String rowSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String row = BaseColumns._ID + "=" + Long.parseLong(uri.getLastPathSegment());
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
