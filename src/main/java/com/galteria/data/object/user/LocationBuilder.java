/*
 * Fluent builder for Location that writes its package-private fields directly, each setter
 * returning the builder for chaining.
 */
package com.galteria.data.object.user;

public class LocationBuilder {

    private final Location mLocation = new Location();

    public static LocationBuilder aLocation() {
        return new LocationBuilder();
    }

    public LocationBuilder setLatitude(double latitude) {
        mLocation.mLatitude = latitude;
        return this;
    }

    public LocationBuilder setLongitude(double longitude) {
        mLocation.mLongitude = longitude;
        return this;
    }

    public LocationBuilder setDisplayName(String displayName) {
        mLocation.mDisplayName = displayName;
        return this;
    }

    public LocationBuilder setDisplayAddress(String displayAddress) {
        mLocation.mDisplayAddress = displayAddress;
        return this;
    }

    /**
     * Returns the same instance on each call, so setters used after build change the Location
     * already handed out.
     */
    public Location build() {
        return mLocation;
    }
}
