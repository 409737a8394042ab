/*
 * Reads the single pairing-progress row, a status code plus an optional text extra, into an
 * object. A blank record with status 0 and a null extra stands in when no row exists.
 * getDeviceName reads the local Bluetooth adapter's name instead of the table.
 */
package com.galteria.data.object.bluetooth_status;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

/**
 * How far pairing with a phone has come: 0 open the phone app, 1 searching, 2 showing the key (the
 * extra), 3 and 4 connecting, 5 paired to Android, 6 in progress, 7 paired to iOS. Status 0 until
 * reported.
 */
public class PairingProgress extends DatabaseRecord {

    public static final String TABLE_NAME = "pairing_progress";
    public static final String COLUMN_NAME_PAIRING_STATUS = "pairing_status";
    public static final String COLUMN_NAME_PAIRING_EXTRA = "pairing_extra";

    /**
     * No unique column, so the table can hold several rows.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_PAIRING_STATUS + " INTEGER, "
            + COLUMN_NAME_PAIRING_EXTRA + " TEXT)";

    private static final RecordFactory<PairingProgress> FACTORY = new RecordFactory<PairingProgress>() {
        @Override
        public PairingProgress getRecordInstance() {
            return new PairingProgress();
        }
    };

    private int mPairingStatus;
    private String mPairingExtra;

    public static PairingProgress pairingProgress(ContentResolver resolver) {
        // Null selection takes whichever row the query returns first.
        PairingProgress progress = DatabaseRecordMixins.firstRecord(resolver, FACTORY, null, null);
        return progress == null ? new PairingProgress() : progress;
    }

    /** The name this watch shows to phones. */
    public static String getDeviceName() {
        // Reads the local default adapter's name, not anything stored in the table.
        return BluetoothAdapter.getDefaultAdapter().getName();
    }

    public int getPairingStatus() {
        return mPairingStatus;
    }

    public String getPairingExtra() {
        return mPairingExtra;
    }

    @Override
    public String toString() {
        // Shows the status code and extra, for logging.
        return "PairingProgress{status=" + mPairingStatus + ", extra=" + mPairingExtra + "}";
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        mPairingStatus = getInt(cursor, COLUMN_NAME_PAIRING_STATUS);
        // The extra is text; for status 2 it is the key shown to the user.
        mPairingExtra = getString(cursor, COLUMN_NAME_PAIRING_EXTRA);
    }
}
