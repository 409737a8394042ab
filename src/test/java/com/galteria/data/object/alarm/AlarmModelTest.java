/*
 * Tests alarm storage and scheduling under Robolectric. The first test inserts old per-day alarm
 * rows, constructs ClockAlarmManager, and expects one stored AlarmModel that repeats on those
 * days, is disabled, and leaves no set alarms. The second test checks getNextAlarmCalendar on a
 * repeat day from a start time after the alarm hour and from one before it.
 */
package com.galteria.data.object.alarm;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.galteria.StandIns;
import com.galteria.fragmentutils.ClockAlarmManager;
import com.galteria.fragmentutils.ClockAlarmUtils;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmModelTest {

    @Test
    public void legacyAlarmsBecomeRepeatDaysThatRoundTripThroughTheStore() {
        StandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // One legacy row is written per day, each with time 0, so only the day column differs
        // between them.
        for (int day : new int[]{Calendar.MONDAY, Calendar.SATURDAY}) {
            ContentValues legacy = new ContentValues();
            legacy.put(Alarm.COLUMN_NAME_DAY_OF_WEEK, day);
            legacy.put(Alarm.COLUMN_NAME_ALARM_TIME, 0L);
            resolver.insert(DatabaseRecordMixins.baseUriForTable(Alarm.TABLE_NAME), legacy);
        }

        // Only the constructor's effect matters here, and it has to run after the legacy rows
        // exist for the conversion checked below.
        new ClockAlarmManager(RuntimeEnvironment.getApplication(), resolver);

        AlarmModel stored = AlarmModel.getAlarmModel(resolver);
        // The two separate day rows should come back as a single model repeating on both days.
        assertEquals("MON SAT", AlarmModel.toCalendarString(stored.getRepeatingDays()).toString());
        assertEquals(false, stored.isEnabled());
        // No legacy alarm is expected to remain set once the rows have been converted.
        assertEquals(0, Alarm.getNumberOfSetAlarms(resolver));
    }

    @Test
    public void nextFireTimeFallsOnTheNextRepeatDay() {
        // This model is built in memory only, so this test needs no resolver or setup.
        AlarmModel alarm = new AlarmModel();
        // Only the hour is set, and the expected results below have minute zero.
        alarm.setTimeHour(7);
        alarm.setRepeatingDay(AlarmModel.toDay("MON"), true);
        alarm.setRepeatingDay(AlarmModel.toDay("SAT"), true);
        // Saturday 2024-06-08, 08:00: today's 07:00 has passed, so the week wraps to Monday.
        Calendar next = ClockAlarmUtils.getNextAlarmCalendar(alarm, new GregorianCalendar(2024, Calendar.JUNE, 8, 8, 0));
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 10, 7, 0).getTime(), next.getTime());

        // Saturday 06:00: today's 07:00 is still ahead.
        next = ClockAlarmUtils.getNextAlarmCalendar(alarm, new GregorianCalendar(2024, Calendar.JUNE, 8, 6, 0));
        // When the alarm hour is still ahead, the next alarm falls on the same repeat day as the
        // start time.
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 8, 7, 0).getTime(), next.getTime());
    }
}
