package com.galteria;

import java.util.concurrent.TimeUnit;

public final class Constants {

    /** Day mode runs from this time after local midnight ... */
    public static final long DAY_NIGHT_MODE_AM_THRESHOLD = TimeUnit.HOURS.toMillis(7);
    /** ... until this one; the rest of the day is night. */
    public static final long DAY_NIGHT_MODE_PM_THRESHOLD = TimeUnit.HOURS.toMillis(19);

    /** Platforms with voice control, as a mask: 1 iOS, 2 Android. */
    public static final int VOICE_CONTROL_PLATFORMS = 1 | 2;

    private Constants() {
    }

    public static boolean isVoiceControlEnabled(int platformMask) {
        return (platformMask & VOICE_CONTROL_PLATFORMS) != 0;
    }
}
