/*
 * Turns the weather card notification into a list of timed forecast rows, and picks one icon for
 * that notification. Images arrive by file name through imageReceived and are cached in mIconMap
 * under weather-state keys taken from the static name table. extract and getIconForNotification
 * both load the forecast for mCurrentCity through the content resolver, sort it by timestamp and
 * skip entries at or before the current time. They then look up icons in that cache by each
 * entry's icon string, so until the images arrive those lookups give null.
 */
package com.galteria.listview;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherComplicationData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class WeatherExtractor implements DetailContentsAdapter.Extractor
{
    /**
     * canExtract compares a notification's id with this exact string, so only the weather card
     * notification is handled here.
     */
    public static final String WEATHER_CARD_NOTIFICATION_ID
            = "com.oliodevices.bluetooth_host.app.api.WeatherApi:CARD_NOTIFICATION_ID";

    /**
     * Maps the twelve image file names to the keys under which their images are cached. A forecast
     * icon string gets a picture only if it equals one of these values, or CLOUDY_NIGHT.
     */
    private static final ArrayMap<String, String> sIconToWeatherMap
        = new ArrayMap<>(12);
    private static final String DISCONNECTED = "weather-disconnected";
    private static final String LIGHTNING = "lightning";
    private static final String CLOUDY = "cloudy";
    private static final String WIND = "wind";
    private static final String FOG = "fog";
    private static final String PARTLY_CLOUDY_DAY = "partly-cloudy-day";
    private static final String CLEAR_DAY = "clear-day";
    private static final String CLEAR_NIGHT = "clear-night";
    /**
     * Has no file name of its own; imageReceived stores the cloud image under this key as well.
     */
    private static final String CLOUDY_NIGHT = "cloudy-night";
    private static final String RAIN = "rain";
    private static final String PARTLY_CLOUDY_NIGHT = "partly-cloudy-night";
    private static final String SNOW = "snow";
    private static final String SLEET = "sleet";

    static
    {
        sIconToWeatherMap.put("icon_notification_disconnected.png", DISCONNECTED);
        sIconToWeatherMap.put("icon_notification_cloud.png", CLOUDY);
        sIconToWeatherMap.put("icon_notification_fog.png", FOG);
        sIconToWeatherMap.put("icon_notification_lightning.png", LIGHTNING);
        sIconToWeatherMap.put("icon_notification_moon.png", CLEAR_NIGHT);
        sIconToWeatherMap.put("icon_notification_moon_cloud.png", PARTLY_CLOUDY_NIGHT);
        sIconToWeatherMap.put("icon_notification_rain.png", RAIN);
        sIconToWeatherMap.put("icon_notification_sleet.png", SLEET);
        sIconToWeatherMap.put("icon_notification_snow.png", SNOW);
        sIconToWeatherMap.put("icon_notification_sun.png", CLEAR_DAY);
        sIconToWeatherMap.put("icon_notification_sun_cloud.png", PARTLY_CLOUDY_DAY);
        sIconToWeatherMap.put("icon_notification_wind.png", WIND);
    }



    private final ContentResolver mContentResolver;
    /**
     * Filled only by imageReceived. Keys are weather-state strings, not file names.
     */
    private final Map<String, Drawable> mIconMap = new ArrayMap<>(12);
    private String mCurrentCity = "";

    /**
     * Returns the twelve file names from the table. Images delivered under exactly these names are
     * the ones imageReceived caches.
     */
    public static String[] iconsToRequest()
    {
        String[] result = new String[sIconToWeatherMap.size()];
        return sIconToWeatherMap.keySet().toArray(result);
    }


    public WeatherExtractor(ContentResolver contentResolver)
    {
        mContentResolver = contentResolver;
    }

    public void setCurrentCity(String currentCity)
    {
        mCurrentCity = currentCity;
    }

    public String getCurrentCity()
    {
        return mCurrentCity;
    }

    @Override
    public boolean canExtract(StreamItem notification)
    {
        // Calling equals on the constant means a null notification id gives false instead of
        // throwing.
        return WEATHER_CARD_NOTIFICATION_ID.equals(notification.getNotificationId());
    }

    @Override
    public List<DetailContentsAdapter.Entry> extract(StreamItem notification)
    {
        List<DetailContentsAdapter.Entry> result;
        WeatherComplicationData weatherData
                = WeatherComplicationData.weatherDataForCity(mContentResolver, mCurrentCity);
        // No data for the city yields an immutable empty list, not null.
        if(weatherData == null)
        {
            result = Collections.emptyList();
        }else
        {
            ArrayList<Map.Entry<Long, Weather>> forecast
                    = new ArrayList<>(weatherData.getWeatherStateForecast().entrySet());
            Collections.sort(forecast, new Comparator<Map.Entry<Long, Weather>>()
            {
                @Override
                public int compare(Map.Entry<Long, Weather> lhs, Map.Entry<Long, Weather> rhs)
                {
                    // Sorts by ascending timestamp. The scan below relies on this order to stop at
                    // the first future entry.
                    return (int) (lhs.getKey() - rhs.getKey());
                }
            });

            // start ends as the count of leading entries not after now. For timestamps 1000, 2000,
            // 3000 and now = 2000, start becomes 2, so only the 3000 entry is shown.
            int start = 0;
            long now = System.currentTimeMillis();
            for(Map.Entry<Long, Weather> event : forecast)
            {
                if(event.getKey() > now)
                    break;
                start++;
            }

            result = new ArrayList<>(forecast.size());
            // One Calendar is reused for every row, and only its time is reset per entry.
            Calendar date = GregorianCalendar.getInstance();
            // Twelve-hour time with an AM/PM marker in the default locale, for example "03:00 PM".
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a",
                    Locale.getDefault());
            for(int i = start; i<forecast.size(); i++)
            {
                Map.Entry<Long, Weather> event = forecast.get(i);
                date.setTimeInMillis(event.getKey());
                Weather weather = event.getValue();
                // Null when that icon's image has not been received, or when the icon string has
                // no cached image.
                Drawable icon = mIconMap.get(weather.getWeatherIcon());
                CharSequence title = timeFormat.format(date.getTime());
                CharSequence subtitle = weather.getWeatherState();
                // Appends the degree Fahrenheit sign to the temperature as given, so 72 becomes
                // "72℉".
                CharSequence extra = String.format("%s\u2109", weather.getTemperature());

                result.add(new DetailContentsAdapter.Title(icon, title, subtitle, extra));
            }
        }
        return result;
    }

    public Drawable getIconForNotification(StreamItem notification)
    {
        // The notification's detail text is tried first as a cache key. Only on a miss is the
        // forecast consulted.
        Drawable result = mIconMap.get(notification.getDetailText());
        if(result == null)
        {
            WeatherComplicationData weatherData
                    = WeatherComplicationData.weatherDataForCity(mContentResolver, mCurrentCity);
            if(weatherData != null)
            {
                ArrayList<Map.Entry<Long, Weather>> forecast
                        = new ArrayList<>(weatherData.getWeatherStateForecast().entrySet());
                // An empty forecast, missing data, no future entry or an uncached icon all fall
                // back to the DISCONNECTED image. That image can itself be null if it has not
                // arrived yet.
                if(forecast.size() == 0)
                {
                    result = mIconMap.get(DISCONNECTED);
                } else
                {
                    Collections.sort(forecast, new Comparator<Map.Entry<Long, Weather>>()
                    {
                        @Override
                        public int compare(Map.Entry<Long, Weather> lhs, Map.Entry<Long, Weather> rhs)
                        {
                            return (int) (lhs.getKey() - rhs.getKey());
                        }
                    });

                    int start = 0;
                    long now = System.currentTimeMillis();
                    for(Map.Entry<Long, Weather> event : forecast)
                    {
                        if(event.getKey() > now)
                            break;
                        start++;
                    }
                    // start equals the size when every forecast entry is at or before now.
                    if(start >= forecast.size())
                    {
                        result = mIconMap.get(DISCONNECTED);
                    } else
                    {
                        // Uses the first entry after now, the next upcoming forecast, and not the
                        // one currently in effect.
                        String weatherIcon = forecast.get(start).getValue().getWeatherIcon();

                        result = mIconMap.get(weatherIcon);
                        if(result == null)
                        {
                            result = mIconMap.get(DISCONNECTED);
                        }
                    }
                }
            }else
            {
                result = mIconMap.get(DISCONNECTED);
            }
        }
        return result;
    }

    @Override
    public void imageReceived(String name, Drawable image)
    {
        // Names outside the table give null and are not cached, apart from the cloud case below.
        String weather = sIconToWeatherMap.get(name);
        if(weather != null)
        {
            mIconMap.put(weather, image);
        }
        // Objects.equals tolerates a null name. The cloud image also serves night-time cloudy
        // forecasts.
        if(Objects.equals(name, "icon_notification_cloud.png"))
        {
            mIconMap.put(CLOUDY_NIGHT, image);
        }
    }
}
