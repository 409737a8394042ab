/*
 * Installs one process-wide handler for uncaught exceptions, placed in front of whatever default
 * handler was set before it. getInstance creates and installs it on the first call.
 * setContentResolver may come later, and until then crashes are only passed on, not logged.
 */
package com.galteria.olios.analytics;

import android.content.ContentResolver;

import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.state.CurrentDevice;

/**
 * The process's handler of uncaught exceptions: logs each to the analytics log, once it has a
 * content resolver, then hands it on to the handler it replaced.
 */
public final class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static DefaultExceptionHandler sInstance;

    private final Thread.UncaughtExceptionHandler mPreviousHandler;
    private volatile ContentResolver mContentResolver;

    private DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    public static synchronized DefaultExceptionHandler getInstance() {
        if (sInstance == null) {
            // The handler in place at this moment is captured before being replaced, so crashes
            // still reach it after logging.
            sInstance = new DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
        return sInstance;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            if (mContentResolver != null) {
                AnalyticsLog.logError(System.currentTimeMillis(), CurrentDevice.getSoftwareVersion(), throwable,
                        mContentResolver);
            }
        } finally {
            if (mPreviousHandler != null) {
                mPreviousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
