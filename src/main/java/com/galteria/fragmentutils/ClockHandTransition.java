/*
 * Moves a StyleableAnalogClock's hands between two instants as a transition runs: each
 * onTransition call maps the interpolated position linearly onto the span from mFromTime to
 * mToTime and writes that time, in the default time zone, into the clock.
 */
package com.galteria.fragmentutils;

import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

public class ClockHandTransition extends Transition {

    long mFromTime;
    long mToTime;

    Calendar mCalendar;

    public ClockHandTransition(long fromTime, long toTime) {
        mFromTime = fromTime;
        mToTime = toTime;

        mCalendar = Calendar.getInstance();
    }

    @Override
    public void onTransition(View subView, float uninterpolatedPosition, float position, float positionOffsetPixels) {
        if (subView instanceof StyleableAnalogClock) {
            StyleableAnalogClock clock = (StyleableAnalogClock)subView;

            // Linear mapping: with from 1000, to 5000 and position 0.5, time is 4000 * 0.5 + 1000
            // = 3000 ms; position 0 gives mFromTime and 1 gives mToTime.
            long time = (long) ((mToTime - mFromTime) * position + mFromTime);

            mCalendar.setTimeInMillis(time);
            mCalendar.setTimeZone(TimeZone.getDefault());

            Clock.Time now = clock.getTime();
            now.hours = mCalendar.get(Calendar.HOUR_OF_DAY);
            now.minutes = mCalendar.get(Calendar.MINUTE);
            now.seconds = mCalendar.get(Calendar.SECOND);

            clock.setTime(now);
        }
    }
}
