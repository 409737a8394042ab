/*
 * Declares a settable clock with separate hour and minute skew values, along with the plain value
 * types it uses: Time (hours, minutes, seconds), Date, and TimeEvaluator for animating between two
 * Times. EMPTY does nothing: its setters ignore their input, its skews read 0, and its getTime
 * returns a new all-zero Time on each call. The setters are marked for the main thread, while the
 * skew getters are not. Time and Date are mutable with public fields; copyTo writes one into
 * another so a caller can reuse an object instead of allocating.
 */
package com.galteria.fragmentutils;

import android.animation.TypeEvaluator;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * Simple clock abstraction.
 */
public interface Clock
{
    Clock EMPTY = new Clock()
    {
        @Override
        public void setTime(@NonNull Time time)
        {
        }

        @NonNull
        @Override
        public Time getTime()
        {
            return new Time();
        }

        @Override
        public void setHourSkew(float skew)
        {

        }

        @Override
        public float getHourSkew()
        {
            return 0;
        }

        @Override
        public void setMinuteSkew(float skew)
        {

        }

        @Override
        public float getMinuteSkew()
        {
            return 0;
        }
    };

    @MainThread
    void setTime(@NonNull Time now);

    @MainThread
    @NonNull
    Time getTime();

    @MainThread
    void setHourSkew(float skew);

    float getHourSkew();

    @MainThread
    void setMinuteSkew(float skew);

    float getMinuteSkew();

    class Time implements Comparable<Time>
    {
        public static final int BEFORE = -1;
        public static final int NOW = 0;
        public static final int AFTER = 1;

        /**
         * No range is enforced on these fields; values are used as given.
         */
        public int hours;
        public int minutes;
        public int seconds;

        public long inMillis()
        {
            // Example: 1 hour, 2 minutes and 3 seconds give 3,600,000 + 120,000 + 3,000 =
            // 3,723,000 milliseconds.
            return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            Time time1 = (Time) o;

            return hours == time1.hours && minutes == time1.minutes && seconds == time1.seconds;

        }

        @Override
        public int hashCode()
        {
            int result = hours;
            result = 31 * result + minutes;
            result = 31 * result + seconds;
            return result;
        }

        @Override
        public String toString()
        {
            // Each field is zero-padded to two digits, so 9 hours, 5 minutes and 0 seconds prints
            // as 09h:05m:00s.
            return String.format("%02dh:%02dm:%02ds", hours, minutes, seconds);
        }

        @Override
        public int compareTo(@NonNull Time another)
        {
            // The first field that differs decides the result. It is AFTER when the other time's
            // value is larger and BEFORE when it is smaller, so comparing 10:00:00 against
            // 11:00:00 returns AFTER.
            if (hours != another.hours)
            {
                return another.hours - hours >= 0 ? AFTER : BEFORE;
            }
            if (minutes != another.minutes)
            {
                return another.minutes - minutes >= 0 ? AFTER : BEFORE;
            }
            if (another.seconds != seconds)
            {
                return another.seconds - seconds >= 0 ? AFTER : BEFORE;
            }
            return Time.NOW;
        }

        public void copyTo(@NonNull Time destination)
        {
            destination.hours = hours;
            destination.minutes = minutes;
            destination.seconds = seconds;
        }
    }

    /**
     * Linearly interpolates each field of the time.
     */
    class TimeEvaluator implements TypeEvaluator<Time>
    {
        /**
         * One Time is reused across calls, so evaluate returns the same object every time. A
         * caller that keeps a value past the next call must copy it out with copyTo.
         */
        private final Time value = new Time();

        @Override
        public Time evaluate(float fraction, Time startValue, Time endValue)
        {
            // Each field is interpolated on its own and truncated toward zero, with no carry
            // between fields. For example, minutes 10 to 50 at fraction 0.5 give 30, and hours 1
            // to 2 at 0.5 give 1.5, which becomes 1.
            value.hours = (int)interpolate(startValue.hours, endValue.hours, fraction);
            value.minutes = (int)interpolate(startValue.minutes, endValue.minutes, fraction);
            value.seconds = (int)interpolate(startValue.seconds, endValue.seconds, fraction);
            return value;
        }

        private static float interpolate(int from, int to, float t)
        {
            final float delta = (to - from);
            final float multiply =  delta * t;
            return from + multiply;
        }

        private static float interpolateForward(int from, int to, int range, float t)
        {
            final float delta = (to + range - from);
            final float multiply =  delta * t;
            return (from + multiply) % range;
        }

        private static float interpolateBackward(int from, int to, int range, float t)
        {
            final float delta = (range - from + range);
            final float multiply =  delta * t;
            return (from + multiply) % range;
        }
    }

    class Date
    {
        public int day;
        public int month;
        public int weekDay;
        public int year;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            Date date = (Date) o;

            // Two dates are equal only if weekDay also matches, not just day, month and year.
            return day == date.day &&
                    month == date.month &&
                    year == date.year &&
                    weekDay == date.weekDay;

        }

        @Override
        public int hashCode()
        {
            int result = day;
            result = 31 * result + month;
            result = 31 * result + year;
            result = 31 * result + weekDay;
            return result;
        }

        @Override
        public String toString()
        {
            // Prints weekday first, then year/month/day without padding; weekDay 3, year 1, month
            // 2, day 4 prints 3 - 1/2/4.
            return String.format("%d - %d/%d/%d", weekDay, year, month, day);
        }

        public void copyTo(@NonNull Date destination)
        {
            destination.day = day;
            destination.month = month;
            destination.year = year;
            destination.weekDay = weekDay;
        }
    }
}
