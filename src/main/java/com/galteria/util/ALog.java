/*
 * Static logger: each public method passes its Android priority to log. log drops the message
 * below the current level, formats it printf-style, appends any stack trace and prints it under
 * the current tag. The tag and level are volatile statics shared by all threads.
 */
package com.galteria.util;

import android.util.Log;

import java.util.Arrays;

/**
 * printf-style logging under one tag. Messages below the set level are dropped; MUTE drops all.
 */
public final class ALog {

    public enum Level {
        /**
         * MUTE uses Integer.MAX_VALUE, so no Android priority reaches it and every message is
         * dropped.
         */
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), MUTE(Integer.MAX_VALUE);

        private final int mPriority;

        Level(int priority) {
            mPriority = priority;
        }
    }

    private static volatile String sTag = "ALog";
    private static volatile Level sLevel = Level.VERBOSE;

    private ALog() {
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static void v(String format, Object... args) {
        log(Log.VERBOSE, null, format, args);
    }

    public static void d(String format, Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public static void i(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void w(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void w(String message, Throwable throwable) {
        // Called without arguments, so the message is printed as is and a stray % in it is never
        // read as a format.
        log(Log.WARN, throwable, message);
    }

    public static void e(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public static void e(String message, Throwable throwable) {
        log(Log.ERROR, throwable, message);
    }

    public static void e(String format, Throwable throwable, Object... args) {
        log(Log.ERROR, throwable, format, args);
    }

    private static void log(int priority, Throwable throwable, String format, Object... args) {
        // Example: with level WARN (priority 5), debug (3) and info (4) are dropped, while warn
        // and error pass.
        if (priority < sLevel.mPriority) {
            return;
        }
        // String.valueOf turns a null format into the text "null" instead of failing.
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                // A format that does not match its arguments throws. The fallback prints the raw
                // format followed by the arguments, so "%d" with "x" becomes "%d [x]".
                message = String.format(format, args);
            } catch (RuntimeException badFormat) {
                message = format + " " + Arrays.toString(args);
            }
        }
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, sTag, message);
    }
}
