/*
 * A single shared instance registers one battery-change receiver on the application context. It
 * logs each battery update until close unregisters it. open and close are synchronized and check
 * the receiver field, so repeated opens add no second receiver and a close without an open does
 * nothing.
 */
package com.galteria.data.object.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.galteria.util.ALog;

/**
 * When enabled (BuildConfig.LOG_BATTERY_STATS), logs the battery's level, status and temperature
 * on every change between open and close, for reading battery use from the log.
 */
public final class DumpsysBatteryStatsHelper {

    private static final DumpsysBatteryStatsHelper sInstance = new DumpsysBatteryStatsHelper();

    private Context mContext;
    private BroadcastReceiver mReceiver;

    private DumpsysBatteryStatsHelper() {
    }

    public static DumpsysBatteryStatsHelper getInstance() {
        return sInstance;
    }

    public synchronized void open(Context context, Boolean enabled) {
        // Returns when logging is off, or when a receiver is already registered, so at most one
        // receiver exists.
        if (!enabled || mReceiver != null) {
            return;
        }
        // The application context lets the receiver outlive the Context that opened it.
        mContext = context.getApplicationContext();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Level is shown over scale, for example 45/100. The temperature extra is in
                // tenths of a degree Celsius, so 315 becomes 31.5.
                ALog.i("BatteryStats=CHANGED, Level=%d/%d, Status=%d, Temperature=%.1f",
                        intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                        intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                        intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public synchronized void close() {
        if (mReceiver != null) {
            // mContext is kept after this; a later open replaces it.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
