package com.galteria.fragmentutils;

import com.galteria.data.object.alarm.AlarmModel;

import java.util.Calendar;

/**
 * this is a utility class that will let working with the alarm models and calendars easy and in sync
 * <p/>
 * this keeps the alarm timing logic in one place for the other classes that need to know the behavior of the alarms
 */
public class ClockAlarmUtils {

    /**
     * @param alarmModel the alarm model used as source of abstract info
     * @return a calendar that describes correctly the time the alarm should fire at
     */
    public static Calendar getNextAlarmCalendar(AlarmModel alarmModel) {

        // Uses the current time in the default time zone.
        Calendar nowCalendar = Calendar.getInstance();
        return getNextAlarmCalendar(alarmModel, nowCalendar);
    }


    /**
     * @param alarmModel the alarm model used as source of abstract info
     * @param calendar   the current time, which is modified and returned
     * @return a calendar that describes correctly the time the alarm should fire at
     */
    public static Calendar getNextAlarmCalendar(AlarmModel alarmModel, Calendar calendar) {

        /* Asumming Sunday as the 1st of week day */
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Today is only used if the alarm time is strictly later at minute precision. For example,
        // at 06:59 an alarm at 07:00 rings today, but at 07:00:10 it goes to the next day.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        /* whether the calendar should get the current day as alarm day or we need to the next one */
        boolean alarmOnSameDay = (hour < alarmModel.getTimeHour() || (alarmModel.getTimeHour() == hour && minute < alarmModel.getTimeMinute()));

        /* setting the hour with minutes with an alarm time */
        calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getTimeHour());
        calendar.set(Calendar.MINUTE, alarmModel.getTimeMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        boolean weekDayFound = false;

        boolean repeatPerWeek = alarmModel.isRepeatingWeekly();
        int alarmDay = AlarmModel.fromCalendarConstant(day);

        while (!weekDayFound) {

            if (!alarmOnSameDay) {

                /* move on to the next day, at the same wall-clock time across a daylight-saving change */
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                alarmDay = AlarmModel.nextDay(alarmDay);
            }

            /* the current day can only be taken on the first pass */
            alarmOnSameDay = false;

            // A non-weekly alarm takes the first candidate day. A weekly alarm loops until a
            // repeat day is found, so it needs at least one repeat day set.
            if (!alarmModel.isRepeatingDay(alarmDay) && repeatPerWeek) {
                continue;
            }

            weekDayFound = true;
        }


        // The calendar passed in is mutated and returned, not copied.
        return calendar;


    }




}
