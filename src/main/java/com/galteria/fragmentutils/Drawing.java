package com.galteria.fragmentutils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This is a util class to help with Drawing and Calculating the new location and view
 * after animating it.
 */
public class Drawing {
    /**
     * Shared by every call, so each call resets both the time and the zone before reading fields.
     */
    static Calendar sRotationCal = Calendar.getInstance();

    /**
     * GMT timezone only wrapper
     */
	public static float getCircleFractionFromMillis(long time) {
		// Always uses GMT, not the device zone.
		return getCircleFractionFromMillis(TimeZone.getTimeZone("GMT"), time);
	}

    /**
     * get the circle fraction from the time in millis
     *
     * @return return short float piece to be applied on the drawing of the arc on the friendly clock
     *         the float is between 0 and 1 only, wrapping every 12 hours
     */
    public static float getCircleFractionFromMillis(TimeZone tz, long time) {
        // Seconds are ignored, so the value steps once per minute. For example, 15:30 becomes
        // 3*60+30 = 210 minutes, and 210/720 gives about 0.29.
        sRotationCal.setTimeInMillis(time);
        sRotationCal.setTimeZone(tz);

        long totalMinutes = TimeUnit.HOURS.toMinutes(12);

        long hour = sRotationCal.get(Calendar.HOUR_OF_DAY) % 12;
        long minutesFromPreviousHours = TimeUnit.HOURS.toMinutes(hour);

        long minutesFromThisHour = sRotationCal.get(Calendar.MINUTE);

        long minutesSince0 = (minutesFromPreviousHours + minutesFromThisHour) % totalMinutes;
        return (float) minutesSince0 / (float) totalMinutes;
    }

}
