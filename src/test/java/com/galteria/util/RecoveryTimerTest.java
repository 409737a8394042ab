/*
 * Checks RecoveryTimer against Robolectric's shadow AlarmManager by arming a timer, reading the
 * alarm it schedules, firing that alarm by hand and idling the loopers so the callback runs. A
 * repeating timer is expected to schedule RTC_WAKEUP alarms, run its callback on the Handler given
 * to init, and re-arm until cancelled. A second exact start is expected to replace the first, so
 * only the later callback runs, once.
 */
package com.galteria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTimerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void repeatingTimerRunsOnItsHandlerAndRearmsUntilCancelled() {
        // The callback needs a looper other than the main one, so ranOn can show which handler ran
        // it; getLooper waits until the started thread has created its looper.
        HandlerThread thread = new HandlerThread("timer");
        thread.start();
        final List<Looper> ranOn = new ArrayList<>();
        RecoveryTimer timer = new RecoveryTimer("test");
        timer.init(mContext, new Handler(thread.getLooper()));
        timer.setRepeating(5000, 60000, new Runnable() {
            @Override
            public void run() {
                ranOn.add(Looper.myLooper());
            }
        });
        ShadowAlarmManager.ScheduledAlarm first = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
        // The first trigger is the first argument to setRepeating, 5000 ms.
        assertEquals(5000, first.getTriggerAtMs());

        mAlarms.fireAlarm(first);
        // The main looper is idled before the timer thread's, so work handed from one to the other
        // has run before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(thread.getLooper()).idle();

        assertEquals(1, ranOn.size());
        assertEquals(thread.getLooper(), ranOn.get(0));
        // The next alarm is the previous trigger plus the interval, 5000 + 60000 = 65000, not a
        // time counted from when the alarm fired.
        assertEquals(65000, mAlarms.peekNextScheduledAlarm().getTriggerAtMs());

        timer.cancel();
        assertNull(mAlarms.peekNextScheduledAlarm());
        timer.dispose();
    }

    @Test
    public void exactRestartReplacesTheEarlierRunAndFiresOnce() {
        final int[] runs = new int[2];
        RecoveryTimer timer = new RecoveryTimer("once");
        timer.init(mContext, new Handler(Looper.getMainLooper()));
        timer.startOrRestartExact(1000, new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        timer.startOrRestartExact(2000, new Runnable() {
            @Override
            public void run() {
                runs[1]++;
            }
        });
        // The second start replaced the pending alarm rather than adding another.
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
        // Once fired, an exact start leaves no further alarm behind.
        assertNull(mAlarms.peekNextScheduledAlarm());
    }
}
