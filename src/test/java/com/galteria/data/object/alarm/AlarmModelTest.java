package com.galteria.data.object.alarm;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;

import com.galteria.StandIns;
import com.galteria.fragmentutils.ClockAlarmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmModelTest {

    @Test
    public void repeatDaysRoundTripThroughTheStore() {
        StandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AlarmModel alarm = AlarmModel.getAlarmModel(resolver);
        alarm.setRepeatingDay(AlarmModel.toDay("MON"), true);
        alarm.setRepeatingDay(AlarmModel.toDay("SAT"), true);
        alarm.setEnabled(true);
        alarm.save(resolver);

        AlarmModel stored = AlarmModel.getAlarmModel(resolver);

        assertEquals(true, stored.isEnabled());
        assertEquals("MON SAT", AlarmModel.toCalendarString(stored.getRepeatingDays()).toString());
        assertEquals(-1, stored.getTimeInMilliseconds());
    }

    @Test
    public void nextFireTimeFallsOnTheNextRepeatDay() {
        AlarmModel alarm = new AlarmModel();
        alarm.setTimeHour(7);
        alarm.setRepeatingDay(AlarmModel.toDay("MON"), true);
        alarm.setRepeatingDay(AlarmModel.toDay("SAT"), true);
        // Saturday 2024-06-08, 08:00: today's 07:00 has passed, so the week wraps to Monday.
        Calendar next = ClockAlarmUtils.getNextAlarmCalendar(alarm, new GregorianCalendar(2024, Calendar.JUNE, 8, 8, 0));
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 10, 7, 0).getTime(), next.getTime());

        // Saturday 06:00: today's 07:00 is still ahead.
        next = ClockAlarmUtils.getNextAlarmCalendar(alarm, new GregorianCalendar(2024, Calendar.JUNE, 8, 6, 0));
        assertEquals(new GregorianCalendar(2024, Calendar.JUNE, 8, 7, 0).getTime(), next.getTime());
    }
}
