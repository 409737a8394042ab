/*
 * Holds one city's weather for the four three-hour blocks of a 12-hour clock face, filled either
 * from the forecast store or from fixed test data. fetch starts a FetchTask that, on a background
 * thread, reads each city's forecast through the ContentResolver and sorts its samples by time. It
 * then summarizes each block with weatherInTimeSegment and writes the results into the same
 * objects it was given. getStart gives both fetch and fillTestData the same block boundaries, so
 * both put a block in the same slot. The filled objects reach the caller through FetchTaskUpdate.
 */
package com.galteria.ui.data;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.galteria.phone_state.SimpleWeatherData;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.ui.WeatherView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WeatherViewData {
    /**
     * Equals 10,800,000 ms, which is both the width of one block and the step between block
     * starts.
     */
    private static final long THREE_HOURS = TimeUnit.HOURS.toMillis(3);

    public final String cityName;
    public final TimeZone timeZone;

    /**
     * The four arrays share slot indices: slot k describes the block that begins at hour 3k on the
     * 12-hour clock. The placeholders stay until a fetch finds data for the city.
     */
    public final long[] start = {0, 0, 0, 0};
    public final String[] temperature = {"?", "?", "?", "?"};
    public final String[] iconsOn = {"weather_icon_disconnected_on.png", "weather_icon_disconnected_on.png",
            "weather_icon_disconnected_on.png", "weather_icon_disconnected_on.png"};
    public final String[] iconsOff = {"weather_icon_disconnected_off.png", "weather_icon_disconnected_off.png",
            "weather_icon_disconnected_off.png", "weather_icon_disconnected_off.png"};

    /**
     * Only a fetch that finds data writes these: timestamp is when the fetch ran, and
     * baseTimestamp is the start of the block that contains that moment.
     */
    public long timestamp;
    public long baseTimestamp;

    public WeatherViewData(String cityName, TimeZone timeZone) {
        this.cityName = cityName;
        this.timeZone = (timeZone == null) ? TimeZone.getDefault() : timeZone;
    }

    /**
     * The objects in params are changed in place on a background thread, and the same objects are
     * handed to updateCallback when the task ends.
     */
    public static FetchTask fetch(ContentResolver cr, FetchTaskUpdate updateCallback, WeatherViewData... params) {
        FetchTask fetchTask = new FetchTask(cr, updateCallback);
        fetchTask.execute(params);
        return fetchTask;
    }

    public static void fillTestData(WeatherView view, String cityName, TimeZone timeZone) {
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        WeatherViewData viewData = new WeatherViewData(cityName, timeZone);
        Calendar cal = getStart(System.currentTimeMillis(), timeZone);

        // Calendar.HOUR runs 0 to 11, so quadrant is 0 to 3, the slot of the current block.
        int hour = cal.get(Calendar.HOUR);
        int quadrant = (hour / 3);
        long base = cal.getTimeInMillis();
        for (int i = 0; i < 4; i++) {
            long start = base + i * THREE_HOURS;
            SimpleWeatherData data = getTestWeatherData(viewData.timeZone, start);
            int temperature = data.getTemperature();
            // As in a fetch, the current block is at slot quadrant and the later ones wrap forward.
            int correctedSlot = (i + quadrant) % 4;
            viewData.start[correctedSlot] = start;
            viewData.temperature[correctedSlot] = String.format("%d°", temperature);
            viewData.iconsOn[correctedSlot]=data.getIconOn();
            viewData.iconsOff[correctedSlot]=data.getIconOff();
        }
        view.setData(viewData);
        view.refreshImages(System.currentTimeMillis());
    }

    // Truncates the time to the start of its three-hour block within the 12-hour clock.
    public static Calendar getStart(long now, TimeZone timeZone) {
        // Setting the zone after the instant keeps the instant and recomputes the hour fields in
        // that zone. At 17:25 the 12-hour hour is 5, so the block starts at hour 3 and the result
        // is 15:00:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.setTimeZone(timeZone);
        int hour = cal.get(Calendar.HOUR);
        int quadrantStart = ((hour / 3) * 3);
        cal.set(Calendar.HOUR, quadrantStart);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public interface FetchTaskUpdate {
        void update(FetchTask task, WeatherViewData[] data);
    }

    private static SimpleWeatherData getTestWeatherData(TimeZone timeZone, long start) {
        SimpleWeatherData weatherData = new SimpleWeatherData();
        final String[] generalIcon = { "clear-night", "fog", "partly-cloudy-night", "wind", "partly-cloudy-day", "rain", "cloudy", "clear-night"};
        final int[] generalTemp = { 40, 43, 50, 61, 73, 70, 60, 52 };
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        calendar.setTimeZone(timeZone);
        // HOUR_OF_DAY runs 0 to 23, so index is 0 to 7 and stays within both eight-entry arrays;
        // for example, 14:00 picks index 4.
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int index = hourOfDay / 3;
        weatherData.setWeatherIcon(generalIcon[index]);
        weatherData.setTemperature(generalTemp[index]);
        return weatherData;
    }

    public static class FetchTask extends AsyncTask<WeatherViewData, Void, WeatherViewData[]> {
        final ContentResolver contentResolver;
        final FetchTaskUpdate updateCallback;

        public FetchTask(ContentResolver contentResolver, FetchTaskUpdate updateCallback) {
            this.contentResolver = contentResolver;
            this.updateCallback = updateCallback;
        }

        @Override
        protected WeatherViewData[] doInBackground(WeatherViewData... params) {
            long now = System.currentTimeMillis();
            for (WeatherViewData parameter : params) {
                // If this returns null, the city's arrays and timestamps are left as they were.
                WeatherComplicationData weatherData = WeatherComplicationData.weatherDataForCity(contentResolver, parameter.cityName);
                if (weatherData != null) {
                    HashMap<Long, Weather> forecast = weatherData.getWeatherStateForecast();
                    ArrayList<Map.Entry<Long, Weather>> timestamps = new ArrayList<>(forecast.entrySet());
                    // weatherInTimeSegment stops at the first sample past a block's end, so the
                    // entries must be in ascending time order first.
                    Collections.sort(timestamps, comparator);

                    Calendar cal = WeatherViewData.getStart(now, parameter.timeZone);
                    int hour = cal.get(Calendar.HOUR);
                    int quadrant = (hour / 3);
                    long base = cal.getTimeInMillis();
                    for (int i = 0; i < 4; i++) {
                        long start = base + i * THREE_HOURS;
                        long end = start + THREE_HOURS;
                        SimpleWeatherData data = weatherInTimeSegment(timestamps, start, end);

                        // For example, at 17:25 quadrant is 1, so the blocks that start at 15:00,
                        // 18:00, 21:00 and 00:00 go to slots 1, 2, 3 and 0, each matching its
                        // place on the 12-hour dial.
                        int correctedSlot = (i + quadrant) % 4;
                        parameter.start[correctedSlot] = start;
                        parameter.temperature[correctedSlot] = String.format("%d°", data.getTemperature());
                        parameter.iconsOn[correctedSlot]=data.getIconOn();
                        parameter.iconsOff[correctedSlot]=data.getIconOff();
                    }

                    parameter.timestamp = now;
                    // start[quadrant] was written when i was 0, so this equals base, the start of
                    // the current block.
                    parameter.baseTimestamp = parameter.start[quadrant];
                }
            }
            return params;
        }

        // Averages the temperature and picks the worst icon of the samples in [start, end]; data must be sorted.
        public SimpleWeatherData weatherInTimeSegment(ArrayList<Map.Entry<Long, Weather>> data, long start, long end) {
            float temperature = 0;
            int temperatureSamples = 0;
            String icon = "";
            for (Map.Entry<Long, Weather> timestamp : data) {
                Long key = timestamp.getKey();
                // Both bounds are inclusive, so a sample exactly on a block boundary counts toward
                // both neighbouring blocks.
                if (key < start) {
                    continue;
                }
                if (key > end) {
                    break;
                }
                Weather weather = timestamp.getValue();
                temperature += weather.getTemperature();
                temperatureSamples += 1;
                // icon starts empty, and each sample's icon is folded into the running result
                // through SimpleWeatherData.worst.
                icon = SimpleWeatherData.worst(weather.getWeatherIcon(), icon);
            }
            SimpleWeatherData simpleWeatherData = new SimpleWeatherData();
            // With no samples in range the temperature is 0 and the icon stays empty. Otherwise
            // the float mean is rounded, so samples of 61 and 64 give 62.5 and then 63.
            simpleWeatherData.setTemperature((temperatureSamples != 0) ? Math.round(temperature / temperatureSamples) : 0);
            simpleWeatherData.setWeatherIcon(icon);
            return simpleWeatherData;
        }

        @Override
        protected void onPostExecute(WeatherViewData[] values) {
            // AsyncTask runs onPostExecute on the main thread, so the callback can touch views.
            updateCallback.update(this, values);
        }

        /**
         * Sorts entries by ascending timestamp key.
         */
        static final Comparator<Map.Entry<Long, Weather>> comparator = new Comparator<Map.Entry<Long, Weather>>() {
            @Override
            public int compare(Map.Entry<Long, Weather> lhs, Map.Entry<Long, Weather> rhs) {
                return Long.compare(lhs.getKey(), rhs.getKey());
            }
        };
    }
}
