/*
 * Runs a task once or repeatedly from exact wall-clock wake-up alarms, so its timing holds while
 * the device sleeps. init must come first: it builds this tag's broadcast action, a PendingIntent
 * for it, and registers the receiver so that onReceive runs on the given handler's thread. Each
 * start cancels what came before, stores the task and the interval, and schedules the first alarm.
 * On each firing, the receiver schedules the next repeat or clears a one-shot task, then runs the
 * task; dispose cancels and unregisters.
 */
package com.galteria.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * A timer that survives sleep: each run is an exact RTC_WAKEUP alarm, and the alarm's broadcast
 * runs the task on the handler given to {@link #init(Context, Handler)}.
 */
public class RecoveryTimer {

    private static final String ACTION_PREFIX = "com.galteria.util.RecoveryTimer.";

    private final String mTag;
    private Context mContext;
    private Handler mHandler;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;
    private Runnable mTask;
    /**
     * The time the pending alarm was planned for. Repeats add the interval to this planned time,
     * not to the time the broadcast arrived, so late deliveries do not shift later runs: first at
     * 1000 with interval 500 plans 1500, then 2000.
     */
    private long mNextRun;
    private long mInterval;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable task = mTask;
            // A null task means cancel ran or a one-shot already fired, so a broadcast still in
            // flight does nothing.
            if (task == null) {
                return;
            }
            // The next alarm is set before the task runs, so a task that calls cancel or starts
            // the timer again has the last word.
            if (mInterval > 0) {
                schedule(mNextRun + mInterval);
            } else {
                mTask = null;
            }
            ALog.d("RecoveryTimer=FIRED, Tag=%s", mTag);
            task.run();
        }
    };

    public RecoveryTimer(String tag) {
        mTag = tag;
    }

    public void init(Context context, Handler handler) {
        mContext = context.getApplicationContext();
        mHandler = handler;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_PREFIX + mTag).setPackage(mContext.getPackageName());
        // The tag's hash as request code and the tag in the action keep timers with different tags
        // on separate PendingIntents.
        mPendingIntent = PendingIntent.getBroadcast(mContext, mTag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_PREFIX + mTag), null, mHandler);
    }

    /** Runs the task once, delayMs from now; an earlier start is replaced. */
    public void startOrRestartExact(long delayMs, Runnable task) {
        cancel();
        mTask = task;
        mInterval = 0;
        schedule(System.currentTimeMillis() + delayMs);
    }

    /** Runs the task at firstAtWallMs, then every intervalMs; an earlier start is replaced. */
    public void setRepeating(long firstAtWallMs, long intervalMs, Runnable task) {
        cancel();
        mTask = task;
        mInterval = intervalMs;
        schedule(firstAtWallMs);
    }

    public void cancel() {
        mTask = null;
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
    }

    public void dispose() {
        cancel();
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
    }

    private void schedule(long atWallMs) {
        mNextRun = atWallMs;
        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, atWallMs, mPendingIntent);
    }
}
