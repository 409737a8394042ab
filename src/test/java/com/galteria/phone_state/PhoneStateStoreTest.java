/*
 * Checks how payloads sent toward the watch are stored and read back: calendar schedules, per-city
 * weather forecasts, and the icon chosen for a weather slot. Each send goes through
 * RequestManager.enqueueRequest with destination "watch". Afterwards the static readers on
 * CalendarComplicationData and WeatherComplicationData query the same ContentResolver. setUp
 * registers StandIns and caches the application context and its resolver before each test.
 */
package com.galteria.phone_state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;

import com.galteria.StandIns;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.server.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateStoreTest {

    /**
     * One hour in milliseconds (3,600,000), used both for event times and as the forecast key.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        StandIns.register();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Wraps a payload in a message addressed to "watch" and queues it; the tests need nothing more
     * for the stored rows and observers to see it.
     */
    private void sendToWatch(MessagePayload payload) {
        RequestManager.enqueueRequest(mContext, new MessageBuilder().setDestination("watch").setPayload(payload).build());
    }

    @Test
    public void scheduleSentToTheWatchReachesItsObserverAndTheWindow() {
        final List<MessagePayload> calendarUpdates = new ArrayList<>();
        final List<MessagePayload> weatherUpdates = new ArrayList<>();
        // Two observers watch different payload classes, so the test can show that a calendar send
        // notifies only the calendar one, and only once.
        new NotificationsTableDataObserver(CalendarComplicationData.class, mResolver) {
            @Override
            public void updated(MessagePayload payload) {
                calendarUpdates.add(payload);
            }
        }.register();
        new NotificationsTableDataObserver(WeatherComplicationData.class, mResolver) {
            @Override
            public void updated(MessagePayload payload) {
                weatherUpdates.add(payload);
            }
        }.register();
        long now = System.currentTimeMillis();
        // Nothing has been sent yet, so the schedule read for the next twelve hours is null rather
        // than an empty list.
        assertNull(CalendarComplicationData.grabScheduleFromPhone(mResolver, new Date(now), new Date(now + 12 * HOUR)));

        CalendarComplicationData calendar = new CalendarComplicationData();
        calendar.addCalendarEvent(new CalendarEvent(new Date(now + HOUR), new Date(now + 2 * HOUR), "Lunch", "Bakery"));
        // Dinner starts at now + 13 h, outside the twelve-hour window read back below, so only
        // Lunch (now + 1 h to now + 2 h) is returned.
        calendar.addCalendarEvent(new CalendarEvent(new Date(now + 13 * HOUR), new Date(now + 14 * HOUR), "Dinner", ""));
        sendToWatch(calendar);
        // Runs the main looper so any callbacks queued by the send are delivered before the counts
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calendarUpdates.size());
        assertTrue(calendarUpdates.get(0) instanceof CalendarComplicationData);
        assertTrue(weatherUpdates.isEmpty());
        List<CalendarEvent> events = CalendarComplicationData.grabScheduleFromPhone(
                mResolver, new Date(now), new Date(now + 12 * HOUR)).getCalendarEvents();
        assertEquals(1, events.size());
        assertEquals("Lunch", events.get(0).title);
        assertEquals("Bakery", events.get(0).description);
    }

    @Test
    public void weatherIsKeptPerCity() {
        assertNull(WeatherComplicationData.weatherDataForCity(mResolver, ""));
        for (String city : new String[]{"", "Paris"}) {
            HashMap<Long, Weather> forecast = new HashMap<>();
            // Each city gets a single forecast entry at key HOUR, and only the icon differs
            // between the two, which is what tells the stored rows apart.
            forecast.put(HOUR, new WeatherBuilder().setCityName(city).setWeatherState("Rain")
                    .setWeatherIcon(city.isEmpty() ? "rain" : "fog").setTemperature(50).build());
            sendToWatch(new WeatherComplicationDataBuilder().setCityName(city).setWeatherStateForecast(forecast).build());
        }

        Weather home = WeatherComplicationData.weatherDataForCity(mResolver, "").getWeatherStateForecast().get(HOUR);
        assertEquals("rain", home.getWeatherIcon());
        assertEquals(50, home.getTemperature());
        assertEquals("fog", WeatherComplicationData.weatherDataForCity(mResolver, "Paris")
                .getWeatherStateForecast().get(HOUR).getWeatherIcon());
        // A city that was never sent has no row, so the lookup returns null.
        assertNull(WeatherComplicationData.weatherDataForCity(mResolver, "Oslo"));
    }

    @Test
    public void slotShowsItsWorstWeatherOrDisconnected() {
        SimpleWeatherData slot = new SimpleWeatherData();
        // worst picks one icon from two. Here rain wins over partly-cloudy-night, and the chosen
        // name becomes the slot's on-state image, weather_icon_rain_on.png.
        slot.setWeatherIcon(SimpleWeatherData.worst("rain", SimpleWeatherData.worst("partly-cloudy-night", "")));
        assertEquals("weather_icon_rain_on.png", slot.getIconOn());
        // With no icon on either side, the slot falls back to the disconnected image.
        slot.setWeatherIcon(SimpleWeatherData.worst("", ""));
        assertEquals("weather_icon_disconnected_off.png", slot.getIconOff());
    }
}
