/*
 * Fluent builder for TimeZone that sets its package-private fields directly; each setter returns
 * the builder so calls chain, and build hands back the one instance it has been writing to.
 */
package com.galteria.data.object.unit.ui;

import com.galteria.data.object.user.Location;

public class TimeZoneBuilder {

    private final TimeZone mTimeZone = new TimeZone();

    public static TimeZoneBuilder aTimeZone() {
        return new TimeZoneBuilder();
    }

    public TimeZoneBuilder setOlsonId(String olsonId) {
        mTimeZone.mOlsonId = olsonId;
        return this;
    }

    public TimeZoneBuilder setDisplayName(String displayName) {
        mTimeZone.mDisplayName = displayName;
        return this;
    }

    public TimeZoneBuilder setLocation(Location location) {
        mTimeZone.mLocation = location;
        return this;
    }

    public TimeZoneBuilder setEnabled(boolean enabled) {
        mTimeZone.mEnabled = enabled;
        return this;
    }

    /**
     * No copy is made: setter calls after build still change the returned TimeZone.
     */
    public TimeZone build() {
        return mTimeZone;
    }
}
