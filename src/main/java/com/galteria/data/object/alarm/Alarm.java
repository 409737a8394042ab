/*
 * Maps one row of the alarms table to an object with a week day and a fire time, filled by
 * readFrom from a cursor. Static helpers read every row through FACTORY, count them by loading
 * them all, or delete the whole table through its content URI.
 */
package com.galteria.data.object.alarm;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.RecordFactory;

import java.util.List;

/**
 * An alarm as watches kept them before alarms repeated weekly: one row per alarm, with its week
 * day (a Calendar.DAY_OF_WEEK value) and fire time. ClockAlarmManager moves them into the
 * AlarmModel once.
 */
public class Alarm extends DatabaseRecord {

    public static final String TABLE_NAME = "alarms";
    public static final String COLUMN_NAME_DAY_OF_WEEK = "day_of_week";
    public static final String COLUMN_NAME_ALARM_TIME = "alarm_time";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME_DAY_OF_WEEK + " INTEGER, "
            + COLUMN_NAME_ALARM_TIME + " INTEGER)";

    /**
     * Gives the record helpers a blank Alarm for each row, which readFrom then fills.
     */
    private static final RecordFactory<Alarm> FACTORY = new RecordFactory<Alarm>() {
        @Override
        public Alarm getRecordInstance() {
            return new Alarm();
        }
    };

    private int mDayOfWeek;
    private long mAlarmTimeInMilliseconds;

    public static List<Alarm> getCurrentAlarms(ContentResolver resolver) {
        // Null selection and arguments read every row of the table.
        return DatabaseRecordMixins.allRecords(resolver, FACTORY, null, null);
    }

    public static int getNumberOfSetAlarms(ContentResolver resolver) {
        // Loads and reads every row just to count them.
        return getCurrentAlarms(resolver).size();
    }

    public static void removeAllAlarms(ContentResolver resolver) {
        // A null where clause deletes every row of the table.
        resolver.delete(DatabaseRecordMixins.baseUriForTable(TABLE_NAME), null, null);
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public long getAlarmTimeInMilliseconds() {
        return mAlarmTimeInMilliseconds;
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected void readFrom(Cursor cursor) {
        // Reads the day and time columns by name; the _ID column is not read here.
        mDayOfWeek = getInt(cursor, COLUMN_NAME_DAY_OF_WEEK);
        mAlarmTimeInMilliseconds = getLong(cursor, COLUMN_NAME_ALARM_TIME);
    }
}
