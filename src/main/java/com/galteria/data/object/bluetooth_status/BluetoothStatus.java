/*
 * Reads one side's Bluetooth status row, picked by the platform enum's name in the unique platform
 * column. A missing row yields a blank record whose states are all 0. isBluetoothConnected builds
 * on that lookup and counts either classic or BLE as connected. readFrom fills the fields from a
 * cursor.
 */
package com.galteria.data.object.bluetooth_status;

import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

/**
 * The Bluetooth status one side of the link reports: its classic and BLE connection states
 * (BluetoothProfile.STATE_*), its radio state and the settings app's state
 * (BluetoothAdapter.STATE_*). All 0 until reported.
 */
public class BluetoothStatus extends DatabaseRecord {

    public static final String TABLE_NAME = "bluetooth_status";
    public static final String COLUMN_NAME_PLATFORM = "platform";
    public static final String COLUMN_NAME_BLUETOOTH3_CONNECTION_STATUS = "bluetooth3_connection_status";
    public static final String COLUMN_NAME_BLE_CONNECTION_STATUS = "ble_connection_status";
    public static final String COLUMN_NAME_RADIO_STATUS = "radio_status";
    public static final String COLUMN_NAME_SETTINGS_APP_BLUETOOTH_STATE = "settings_app_bluetooth_state";

    /**
     * The platform column is unique, so each side has at most one row.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_PLATFORM + " TEXT UNIQUE, "
            + COLUMN_NAME_BLUETOOTH3_CONNECTION_STATUS + " INTEGER, "
            + COLUMN_NAME_BLE_CONNECTION_STATUS + " INTEGER, "
            + COLUMN_NAME_RADIO_STATUS + " INTEGER, "
            + COLUMN_NAME_SETTINGS_APP_BLUETOOTH_STATE + " INTEGER)";

    private static final RecordFactory<BluetoothStatus> FACTORY = new RecordFactory<BluetoothStatus>() {
        @Override
        public BluetoothStatus getRecordInstance() {
            return new BluetoothStatus();
        }
    };

    private int mBluetooth3ConnectionStatus;
    private int mBleConnectionStatus;
    private int mRadioStatus;
    private int mSettingsAppBluetoothState;

    /**
     * Hands out the same factory the lookups here use, for building records of this table
     * elsewhere.
     */
    public static RecordFactory<BluetoothStatus> staticFactory() {
        return FACTORY;
    }

    /** The watch's status. */
    public static BluetoothStatus bluetoothStatus(ContentResolver resolver) {
        return bluetoothStatus(resolver, BluetoothNotificationObserver.Platform.WATCH);
    }

    public static boolean isBluetoothConnected(ContentResolver resolver, BluetoothNotificationObserver.Platform platform) {
        BluetoothStatus status = bluetoothStatus(resolver, platform);
        // Either link being connected is enough. A missing row gives 0, which is
        // BluetoothProfile.STATE_DISCONNECTED, so it reads as not connected.
        return status.mBluetooth3ConnectionStatus == BluetoothProfile.STATE_CONNECTED
                || status.mBleConnectionStatus == BluetoothProfile.STATE_CONNECTED;
    }

    private static BluetoothStatus bluetoothStatus(ContentResolver resolver, BluetoothNotificationObserver.Platform platform) {
        // Matches on the enum name, for example "WATCH", through a bound argument.
        BluetoothStatus status = DatabaseRecordMixins.firstRecord(resolver, FACTORY, COLUMN_NAME_PLATFORM + "=?",
                new String[]{platform.name()});
        // A blank record rather than null, so callers can read its getters without a null check.
        return status == null ? new BluetoothStatus() : status;
    }

    public int getBluetooth3ConnectionStatus() {
        return mBluetooth3ConnectionStatus;
    }

    public int getBleConnectionStatus() {
        return mBleConnectionStatus;
    }

    public int getRadioStatus() {
        return mRadioStatus;
    }

    public int getSettingsAppBluetoothState() {
        return mSettingsAppBluetoothState;
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        // Platform is not read back; lookups already selected it.
        mBluetooth3ConnectionStatus = getInt(cursor, COLUMN_NAME_BLUETOOTH3_CONNECTION_STATUS);
        mBleConnectionStatus = getInt(cursor, COLUMN_NAME_BLE_CONNECTION_STATUS);
        mRadioStatus = getInt(cursor, COLUMN_NAME_RADIO_STATUS);
        mSettingsAppBluetoothState = getInt(cursor, COLUMN_NAME_SETTINGS_APP_BLUETOOTH_STATE);
    }
}
