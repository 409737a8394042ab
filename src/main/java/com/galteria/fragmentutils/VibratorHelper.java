package com.galteria.fragmentutils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.galteria.state.DoNotDisturb;
import com.galteria.util.ALog;

/**
 * <p>A Vibrator wrapper class, simplify vibrating call with guaranteed running time window</p>
 */

public class VibratorHelper {
    /**
     * Default rhythm is 500 ms on and 200 ms off, so one pulse starts every 700 ms, for up to 30
     * s.
     */
    private static final long DEFAULT_VIBRATE_ON_TIME = 500;
    private static final long DEFAULT_VIBRATE_OFF_TIME = 200;
    private static final long DEFAULT_VIBRATE_TIMEOUT = 30000;
    
    private static final String TAG = "VibratorHelper";
    private PowerManager.WakeLock mScreenWakeLock;
    private PowerManager.WakeLock mPartialWakeLock;
    private Vibrator mVibrator;
    private Handler mVibratorHandler;
    private boolean isVibrating = false;
    private long mOnTime = DEFAULT_VIBRATE_ON_TIME;
    private long mOffTime = DEFAULT_VIBRATE_OFF_TIME;
    private long mTimeout = DEFAULT_VIBRATE_TIMEOUT;
    private long mStartTime = SystemClock.elapsedRealtime();
    private boolean mUseDoNotDisturb = false;
    private Context mContext;
    /**
     * One background looper serves every helper, so a helper that is dropped leaves no thread.
     */
    private static HandlerThread sHandlerThread;

    public VibratorHelper(Context context, boolean disableOnDoNotDisturb) {
        mUseDoNotDisturb = disableOnDoNotDisturb;
        mContext = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mScreenWakeLock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG + "-screen");
        // Neither lock is reference counted, so a single release() in cancel() drops each lock
        // however many times vibrate() acquired it.
        mScreenWakeLock.setReferenceCounted(false);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "-partial");
        mPartialWakeLock.setReferenceCounted(false);
        // Pulses are scheduled on a background looper, so the pulse loop does not run on the
        // caller's thread.
        synchronized (VibratorHelper.class) {
            if (sHandlerThread == null) {
                sHandlerThread = new HandlerThread(TAG + "-handler");
                sHandlerThread.start();
            }
        }
        mVibratorHandler = new Handler(sHandlerThread.getLooper());
    }

    public VibratorHelper(Context context) {
        this(context, false);
    }

    /**
     * <p> Vibrate to alarm user with default rhythm and vibration effect.</p>
     *
     * @param screenOn should the screen be turned on
     */
    public void vibrate(boolean screenOn) {
        // The argument order is offTime before onTime.
        vibrate(screenOn, DEFAULT_VIBRATE_OFF_TIME, DEFAULT_VIBRATE_ON_TIME, DEFAULT_VIBRATE_TIMEOUT);
    }


    /**
     * <p> Vibrate to alarm user with specific rhythm.</p>
     * <p> Note: if this helper was created to respect DoNotDisturb, nothing happens while it is enabled.</p>
     *
     * @param screenOn should the screen be turned on
     * @param offTime  vibration off time in milliseconds
     * @param onTime   vibration on time in milliseconds
     * @param timeout  vibration max time in milliseconds
     */
    public synchronized void vibrate(boolean screenOn, long offTime, long onTime, long timeout) {
        if (mUseDoNotDisturb) {
            DoNotDisturb dnd = DoNotDisturb.get(mContext.getContentResolver());
            if (dnd.isEnabled()) return;
        }
        // The posted runnable reads these fields on every pulse. Calling vibrate() while already
        // vibrating changes the running rhythm and restarts its timeout window, the wake locks'
        // included.
        mOffTime = offTime;
        mOnTime = onTime;
        mTimeout = timeout;
        mStartTime = SystemClock.elapsedRealtime();
        ALog.d("Start vibrating at: %d", mStartTime);
        if (screenOn) {
            ALog.d("Acquiring screen wake lock.");
            // A timed acquire lets the lock lapse after the timeout even if cancel() is never
            // called; acquiring a held lock again restarts that timeout.
            mScreenWakeLock.acquire(timeout);
        }
        mPartialWakeLock.acquire(timeout);
        // Only one pulse loop is ever posted at a time.
        if (!isVibrating) {
            isVibrating = true;
            mVibratorHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Held against cancel() on the caller's thread: a pulse that comes after it
                    // neither vibrates nor re-posts.
                    synchronized (VibratorHelper.this) {
                        if (!isVibrating) {
                            return;
                        }
                        mVibrator.vibrate(mOnTime);
                        long now = SystemClock.elapsedRealtime();
                        if (now - mStartTime < mTimeout) {
                            // The next pulse is due after the on time plus the off time, e.g.
                            // 500 + 200 = 700 ms.
                            mVibratorHandler.postDelayed(this, mOnTime + mOffTime);
                        } else {
                            cancel();
                        }
                    }
                }
            });
        }
    }

    public synchronized void cancel() {
        ALog.d("Cancel vibrating.");
        // Clearing pending pulses first keeps the loop from re-arming after the vibrator is
        // stopped.
        mVibratorHandler.removeCallbacksAndMessages(null);
        mVibrator.cancel();
        mScreenWakeLock.release();
        mPartialWakeLock.release();
        isVibrating = false;
    }
}
