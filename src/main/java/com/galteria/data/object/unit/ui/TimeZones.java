package com.galteria.data.object.unit.ui;

import java.util.List;

/**
 * The user's world-clock time zones, the "time-zones" user data record.
 */
public class TimeZones {

    private List<TimeZone> mTimeZones;

    public List<TimeZone> getTimeZones() {
        return mTimeZones;
    }
}
