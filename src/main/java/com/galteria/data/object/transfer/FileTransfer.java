/*
 * Maps rows of the file_transfers table to objects. It holds the schema string and a factory that
 * gives blank instances. fileTransfers reads rows through DatabaseRecordMixins.allRecords, and
 * readFrom copies status and download type from each cursor row.
 */
package com.galteria.data.object.transfer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

import java.util.List;

/**
 * A file the companion app is downloading to the watch: its status (0 not started, 1
 * transferring, 3 paused) and the kind of download.
 */
public class FileTransfer extends DatabaseRecord {

    public static final String TABLE_NAME = "file_transfers";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_DOWNLOAD_TYPE = "download_type";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_STATUS + " INTEGER, "
            + COLUMN_NAME_DOWNLOAD_TYPE + " INTEGER)";

    private static final RecordFactory<FileTransfer> FACTORY = new RecordFactory<FileTransfer>() {
        @Override
        public FileTransfer getRecordInstance() {
            return new FileTransfer();
        }
    };

    /**
     * Both stay 0 until readFrom runs, so a fresh instance reports status 0, not started.
     */
    private int mStatus;
    private int mDownloadType;

    public static List<FileTransfer> fileTransfers(ContentResolver resolver) {
        // Passes no selection or selection arguments, so this call applies no row filter.
        return DatabaseRecordMixins.allRecords(resolver, FACTORY, null, null);
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDownloadType() {
        return mDownloadType;
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        // Both columns are read as ints through the inherited getInt helper, by column name.
        mStatus = getInt(cursor, COLUMN_NAME_STATUS);
        mDownloadType = getInt(cursor, COLUMN_NAME_DOWNLOAD_TYPE);
    }
}
