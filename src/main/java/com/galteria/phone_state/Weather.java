/*
 * Holds one forecast point: city, state text, icon key and temperature. WeatherComplicationData
 * parcels it one entry at a time through writeToParcel and readFromParcel.
 */
package com.galteria.phone_state;

import android.os.Parcel;

/**
 * The weather at one time in one city; the icon is a forecast key such as "partly-cloudy-day".
 */
public class Weather {

    private final String mCityName;
    private final String mWeatherState;
    private final String mWeatherIcon;
    private final int mTemperature;

    Weather(String cityName, String weatherState, String weatherIcon, int temperature) {
        mCityName = cityName;
        mWeatherState = weatherState;
        mWeatherIcon = weatherIcon;
        mTemperature = temperature;
    }

    public String getWeatherState() {
        return mWeatherState;
    }

    public String getWeatherIcon() {
        return mWeatherIcon;
    }

    public int getTemperature() {
        return mTemperature;
    }

    /**
     * Order is city, state, icon, temperature, and readFromParcel must read it back the same way.
     * Package-private, so only classes in this package can call it.
     */
    void writeToParcel(Parcel dest) {
        dest.writeString(mCityName);
        dest.writeString(mWeatherState);
        dest.writeString(mWeatherIcon);
        dest.writeInt(mTemperature);
    }

    static Weather readFromParcel(Parcel source) {
        // Arguments are evaluated left to right, which matches the write order.
        return new Weather(source.readString(), source.readString(), source.readString(), source.readInt());
    }
}
