package com.galteria.data.object.user;

/**
 * A place the user picked: its coordinates, name and address.
 */
public class Location {

    double mLatitude;
    double mLongitude;
    String mDisplayName;
    String mDisplayAddress;
}
