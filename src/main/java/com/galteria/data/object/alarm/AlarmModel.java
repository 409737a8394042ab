package com.galteria.data.object.alarm;

import android.content.ContentResolver;

import com.galteria.olios.model.record.DataRecords;

import java.util.Arrays;

/**
 * The watch's alarm, a user data record: its time, whether it is armed, and the week days it
 * repeats on. A day is one bit (Sunday 1, Monday 2, ... Saturday 64), so the repeat days are a bit
 * set; day 0 is the "ONCE" option. A one-time alarm also keeps the time it fires at (-1 for none).
 */
public class AlarmModel {

    public static final String TYPE_NAME = "alarm";

    /** The day options in week order (Sunday first), after "ONCE" for day 0. */
    public static final String[] DAY_OPTIONS = {"ONCE", "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private static final int SATURDAY = 1 << 6;

    private int mTimeHour;
    private int mTimeMinute;
    private boolean mEnabled;
    private int mRepeatingDays;
    private long mTimeInMilliseconds = -1;

    /** The stored alarm, or a new disarmed one at 00:00 when none was saved. */
    public static AlarmModel getAlarmModel(ContentResolver resolver) {
        AlarmModel alarmModel = DataRecords.userRecord(resolver, TYPE_NAME, AlarmModel.class);
        return alarmModel == null ? new AlarmModel() : alarmModel;
    }

    public void save(ContentResolver resolver) {
        DataRecords.saveUserRecord(resolver, TYPE_NAME, this);
    }

    /** The day of a DAY_OPTIONS label. */
    public static int toDay(String option) {
        int index = Arrays.asList(DAY_OPTIONS).indexOf(option);
        return index <= 0 ? 0 : 1 << (index - 1);
    }

    /** The labels of the repeat days, in week order, or "ONCE" for none. */
    public static CharSequence toCalendarString(int repeatingDays) {
        if (repeatingDays == 0) {
            return DAY_OPTIONS[0];
        }
        StringBuilder days = new StringBuilder();
        for (int index = 1; index < DAY_OPTIONS.length; index++) {
            if ((repeatingDays & toDay(DAY_OPTIONS[index])) != 0) {
                days.append(days.length() == 0 ? "" : " ").append(DAY_OPTIONS[index]);
            }
        }
        return days;
    }

    /** The day of a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY is 1). */
    public static int fromCalendarConstant(int dayOfWeek) {
        return 1 << (dayOfWeek - 1);
    }

    /** The day after the given one; Sunday follows Saturday. */
    public static int nextDay(int day) {
        return day == SATURDAY ? 1 : day << 1;
    }

    public int getTimeHour() {
        return mTimeHour;
    }

    public void setTimeHour(int timeHour) {
        mTimeHour = timeHour;
    }

    public int getTimeMinute() {
        return mTimeMinute;
    }

    public void setTimeMinute(int timeMinute) {
        mTimeMinute = timeMinute;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getRepeatingDays() {
        return mRepeatingDays;
    }

    public void setRepeatingDays(int repeatingDays) {
        mRepeatingDays = repeatingDays;
    }

    public boolean isRepeatingDay(int day) {
        return (mRepeatingDays & day) != 0;
    }

    public void setRepeatingDay(int day, boolean repeating) {
        mRepeatingDays = repeating ? mRepeatingDays | day : mRepeatingDays & ~day;
    }

    public boolean isOnce() {
        return mRepeatingDays == 0;
    }

    public boolean isRepeatingWeekly() {
        return mRepeatingDays != 0;
    }

    public long getTimeInMilliseconds() {
        return mTimeInMilliseconds;
    }

    public void setTimeInMilliseconds(long timeInMilliseconds) {
        mTimeInMilliseconds = timeInMilliseconds;
    }
}
