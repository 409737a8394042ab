package com.galteria.data.object.unit.ui;

import com.galteria.data.object.user.Location;

/**
 * One world-clock time zone: its Olson id, the name shown and the place it stands for.
 */
public class TimeZone {

    String mOlsonId;
    String mDisplayName;
    Location mLocation;
    boolean mEnabled;

    public String getOlsonId() {
        return mOlsonId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
