/*
 * Carries one city's forecast, a map from time in ms to Weather, as a parcelable payload, and
 * finds the stored forecast for a city. weatherDataForCity scans the stored rows of this payload
 * type and returns the first whose city name matches. writeToParcel and CREATOR share one layout:
 * the city, an entry count, then a time and a Weather per entry.
 */
package com.galteria.phone_state;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract.Notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * The forecast for one city, keyed by time in ms; the city "" is the watch's home time zone.
 * The store holds one of these per city.
 */
public class WeatherComplicationData extends MessagePayload {

    private final String mCityName;
    private final HashMap<Long, Weather> mWeatherStateForecast;

    WeatherComplicationData(String cityName, HashMap<Long, Weather> weatherStateForecast) {
        mCityName = cityName;
        mWeatherStateForecast = weatherStateForecast;
    }

    public String getCityName() {
        return mCityName;
    }

    /**
     * Returns the map itself, not a copy, so a caller's changes show up in later parcelling.
     */
    public HashMap<Long, Weather> getWeatherStateForecast() {
        return mWeatherStateForecast;
    }

    /**
     * The stored forecast of the city, or null if the phone has sent none.
     */
    public static WeatherComplicationData weatherDataForCity(ContentResolver cr, String city) {
        // Rows are filtered by simple class name with no sort order, so if two rows held the same
        // city, which one is returned is left to the provider's row order.
        try (Cursor cursor = cr.query(Notifications.CONTENT_URI, new String[]{Notifications.COLUMN_NAME_DATA},
                Notifications.COLUMN_NAME_TYPE + "=?", new String[]{WeatherComplicationData.class.getSimpleName()}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                MessagePayload payload = Notifications.originalNotificationFromCursor(cursor);
                // The instanceof check skips rows that decode to another payload or to null; a
                // stored null city name never equals the argument.
                if (payload instanceof WeatherComplicationData && city.equals(((WeatherComplicationData) payload).mCityName)) {
                    return (WeatherComplicationData) payload;
                }
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCityName);
        dest.writeInt(mWeatherStateForecast.size());
        // HashMap iteration order is unspecified, so entries may be written in any order; the
        // reader rebuilds a map, so the order does not matter.
        for (Map.Entry<Long, Weather> entry : mWeatherStateForecast.entrySet()) {
            dest.writeLong(entry.getKey());
            entry.getValue().writeToParcel(dest);
        }
    }

    @Override
    public String toString() {
        return String.format("WeatherComplicationData{city='%s', forecasts=%d}", mCityName, mWeatherStateForecast.size());
    }

    public static final Creator<WeatherComplicationData> CREATOR = new Creator<WeatherComplicationData>() {
        @Override
        public WeatherComplicationData createFromParcel(Parcel source) {
            String cityName = source.readString();
            HashMap<Long, Weather> forecast = new HashMap<>();
            // Reads the key first and then hands the parcel to Weather.readFromParcel, mirroring
            // the write; a repeated time keeps the last entry read.
            for (int i = source.readInt(); i > 0; i--) {
                long time = source.readLong();
                forecast.put(time, Weather.readFromParcel(source));
            }
            return new WeatherComplicationData(cityName, forecast);
        }

        @Override
        public WeatherComplicationData[] newArray(int size) {
            return new WeatherComplicationData[size];
        }
    };
}
