/*
 * Shows weather for the clock's current city in one WeatherView and the incoming city in a second
 * overlaid view, caching per-city data keyed by the clock's time-zone display names. Data arrives
 * through two paths: a full refresh that builds one entry per available time zone and replaces the
 * whole cache, and a single-city refresh that updates one entry. Both run only while the fragment
 * is resumed and attached to a clock. Refreshes are triggered by the clock being set, a time-zone
 * change, a content observer on the weather table and a three-hour staleness check in updateDate.
 * In retail mode, fixed forecasts for up to four cities are sent as messages instead of real data
 * being fetched.
 */
package com.galteria.clockfragment.complications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteria.clockfragment.ClockFragment;
import com.galteria.clockfragment.ComplicationFragment;
import com.galteria.clockfragment.R;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.FadeTransition;
import com.galteria.fragmentutils.ScaleTransition;
import com.galteria.fragmentutils.Transition;
import com.galteria.fragmentutils.TranslateTransition;
import com.galteria.phone_state.NotificationsTableDataObserver;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherBuilder;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.phone_state.WeatherComplicationDataBuilder;
import com.galteria.server.RequestManager;
import com.galteria.ui.WeatherView;
import com.galteria.ui.data.TimeZoneList;
import com.galteria.ui.data.WeatherViewData;
import com.galteria.util.ALog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Which city each stacked view shows is decided by mCityName and mNextCityName, and every fetch
 * result is pushed to whichever view matches.
 */
public class WeatherComplication extends ComplicationFragment {
    private static final boolean DEBUG_WEATHER_DATA_RECEPTION = false;
    /**
     * Action string for the local debug broadcast registered in onStart; any intent carrying it
     * refills mWeatherView with test data for mCityName.
     */
    private static final String USE_SAMPLE_DATA_UPDATE = "com.galteria.events.EventManager."
            + "use_sample_data_update";
    /**
     * Content observer on the WeatherComplicationData table; created in onStart and set back to
     * null by onStop or onDestroyView, so a second unregister is skipped.
     */
    private NotificationsTableDataObserver mDataObserver;
    private View mRootView;

    /**
     * City shown by mNextWeatherView. It starts null, which is why comparisons against it use
     * Objects.equals; each setTimeZone call hands it the previous current city.
     */
    private String mNextCityName;
    /**
     * Foreground view for mCityName; its alpha falls from 1 to 0 as a transition progresses.
     */
    private WeatherView mWeatherView;
    /**
     * Overlaid view for the incoming city; its alpha rises with the transition percentage.
     */
    private WeatherView mNextWeatherView;
    /**
     * Never null: it starts empty and both setters turn a null city into an empty string, so
     * equals can be called on it directly.
     */
    private String mCityName = "";
    /**
     * Weather cache keyed by display name. A full fetch clears and refills it, and a city fetch
     * adds or replaces one entry. setTimeZone compares its size with the time-zone count to detect
     * a changed list.
     */
    private ArrayMap<String, WeatherViewData> mWeatherData = new ArrayMap<>();
    /**
     * Local receiver for the sample-data broadcast; like mDataObserver, it is set to null after
     * unregistering.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Most recent full fetch. A full-fetch result is applied only if it comes from this task, so
     * an older full fetch that finishes late is ignored. City fetches are never stored here.
     */
    private WeatherViewData.FetchTask mFetchTask;

    /**
     * Inflates the layout and looks up both weather views; every method that touches mWeatherView
     * or mNextWeatherView assumes this has run.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.complication_weather, container, false);
        mWeatherView = (WeatherView) mRootView.findViewById(R.id.weather_view);
        mNextWeatherView = (WeatherView) mRootView.findViewById(R.id.next_weather_view);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer's callback does not fetch inline. It posts a single-city refresh to the UI
        // thread, and that refresh reads mCityName at the moment the runnable runs, not when the
        // update arrived.
        mDataObserver = new NotificationsTableDataObserver(WeatherComplicationData.class,
                getActivity().getContentResolver()) {
            @Override
            public void updated(MessagePayload payload) {
                ALog.d("WeatherList=REQUEST, Reason=NOTIFICATIONS_UPDATE");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchData(mCityName);
                    }
                });
            }
        };
        // Registration is undone in onStop, so the register/unregister pair repeats on every
        // start/stop cycle.
        mDataObserver.register();
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ALog.d("WeatherList=REQUEST, Reason=TEST");
                WeatherViewData data = mWeatherData.get(mCityName);
                // A city with no cached weather yet takes the zone the clock shows it in.
                WeatherViewData.fillTestData(mWeatherView, mCityName,
                        data != null ? data.timeZone : getClockFragment().getTimeZone());
            }
        };
        // A debug broadcast that fills the current view with test data, taken only from within
        // this app.
        IntentFilter filter = new IntentFilter(USE_SAMPLE_DATA_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Releases both listeners and sets each to null, so onDestroyView, which repeats the same
     * steps, finds nothing left to unregister.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mDataObserver != null) {
            mDataObserver.unregister();
            mDataObserver = null;
        }
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * A non-null clock triggers a full refresh, and a null one does nothing beyond the superclass
     * call. fetchData drops the request if the fragment is not resumed yet.
     */
    @Override
    public void setClockFragment(ClockFragment clockFragment) {
        super.setClockFragment(clockFragment);
        if (clockFragment != null) {
            ALog.d("WeatherList=REQUEST, Reason=CLOCK_SET");
            fetchData();
        }
    }

    @Override
    public String getTitle() {
        return "Weather";
    }

    @Override
    public boolean shouldDisplayClock() {
        return true;
    }

    @Override
    public boolean shouldDisplayIndices() {
        return true;
    }

    /**
     * Horizontal transitions: the table scales while the four corner temperatures slide sideways,
     * all sharing one list instance. Only views inside mWeatherView are looked up, so
     * mNextWeatherView gets no entry.
     */
    @Override
    public Map<View, List<Transition>> getViewTransitions() {
        Map<View, List<Transition>> map = new HashMap<>();

        List<Transition> rootTransitions =  Transition.createList(ScaleTransition.STANDARD);
        map.put(mWeatherView.findViewById(R.id.weather_table), rootTransitions);

        List<Transition> temperatureTransition = Transition.createList(TranslateTransition.STANDARD_HORIZONTAL);

        map.put(mWeatherView.findViewById(R.id.top_left_temperature), temperatureTransition);
        map.put(mWeatherView.findViewById(R.id.top_right_temperature), temperatureTransition);
        map.put(mWeatherView.findViewById(R.id.bottom_left_temperature), temperatureTransition);
        map.put(mWeatherView.findViewById(R.id.bottom_right_temperature), temperatureTransition);

        return map;
    }

    /**
     * Vertical counterpart of getViewTransitions: the same five views, all sharing a single fade
     * list.
     */
    public Map<View, List<Transition>> getVerticalViewTransitions() {
        Map<View, List<Transition>> map = new HashMap<>();

        List<Transition> fadeTransitions =  Transition.createList(FadeTransition.STANDARD);

        map.put(mWeatherView.findViewById(R.id.weather_table), fadeTransitions);
        map.put(mWeatherView.findViewById(R.id.top_left_temperature), fadeTransitions);
        map.put(mWeatherView.findViewById(R.id.top_right_temperature), fadeTransitions);
        map.put(mWeatherView.findViewById(R.id.bottom_left_temperature), fadeTransitions);
        map.put(mWeatherView.findViewById(R.id.bottom_right_temperature), fadeTransitions);

        return map;
    }

    /**
     * Same release as onStop, repeated for when the view is torn down; the null checks make it a
     * no-op if onStop already ran.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDataObserver != null) {
            mDataObserver.unregister();
            mDataObserver = null;
        }
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Crossfades from the current city to city as percentage goes from 0 to 1. For example, at
     * 0.25 mWeatherView has alpha 0.75 and mNextWeatherView 0.25. Both views are rebound and have
     * their images refreshed on every call, and a city with no cache entry passes null to setData.
     */
    @Override
    public void doTimezoneTransition(String city, TimeZone nextTz,
                                     float percentage) {
        // Null becomes the empty string so the cache key and mCityName stay non-null.
        if (city == null) {
            city = "";
        }
        // 100% transition, so make the 'next' our current city
        if (percentage == 1f) {
            // Only an exact 1f swaps the names: city becomes current and the old current becomes
            // next. After the swap, curr and next look up the same key, so both views show the new
            // city, with mWeatherView transparent and mNextWeatherView opaque.
            mNextCityName = mCityName;
            mCityName = city;
            setHourSkew(0f, 1.0f, false);
        }
        WeatherViewData next = mWeatherData.get(city);
        WeatherViewData curr = mWeatherData.get(mCityName);
        long now = System.currentTimeMillis();
        mWeatherView.setData(curr);
        mWeatherView.refreshImages(now);
        mWeatherView.setAlpha(1 - percentage);
        mNextWeatherView.setData(next);
        mNextWeatherView.refreshImages(now);
        mNextWeatherView.setAlpha(percentage);
    }

    /**
     * Switches the current city with no transition, moves the old one to mNextCityName, rebinds
     * mWeatherView, then decides whether to refresh.
     */
    @Override
    public void setTimeZone(String cityName, TimeZone tz) {
        if (cityName == null) {
            cityName = "";
        }
        mNextCityName = mCityName;
        mCityName = cityName;

        WeatherViewData curr = mWeatherData.get(mCityName);
        long now = System.currentTimeMillis();
        mWeatherView.setData(curr);
        mWeatherView.refreshImages(now);
        // A time-zone count that differs from the cache size means cities were added or removed,
        // so the whole list is refetched. Otherwise only this city is fetched, and only when it
        // has no data or its timestamp is more than three hours from the adjusted time in either
        // direction. For example, a timestamp of 08:00 against 11:30 is 3.5 hours and refetches,
        // while 10:00 is 1.5 hours and does nothing.
        if (getClockFragment() != null
                && getClockFragment().getAvailableTimeZones().getCount() != mWeatherData.size()) {
            ALog.d("WeatherList=REQUEST, Reason=COUNT_DIFFERS");
            fetchData();
        } else if (curr == null || Math.abs(WeatherView.getAdjustedCurrentTimeMillis(now, curr) - curr.timestamp)
                > TimeUnit.HOURS.toMillis(3)) {
            ALog.d("WeatherList=REQUEST, Reason=CITY_SET");
            fetchData(mCityName);
        }
    }


    /**
     * Compares the current city's baseTimestamp with the wall clock on each date update. A city
     * with no cached data is skipped here; setTimeZone covers that case.
     */
    @Override
    public void updateDate(@NonNull final Clock.Date date) {
        WeatherViewData curr = mWeatherData.get(mCityName);
        if (curr != null) {
            long now = System.currentTimeMillis();
            // For example, a base of 08:00 and now at 11:30 gives 3.5 hours, over the limit. A
            // base ten minutes ahead of now gives a negative deltaT, which also refreshes.
            long deltaT = now - curr.baseTimestamp;
            // Data is stale or its timestamp lies in the future
            if (deltaT > TimeUnit.HOURS.toMillis(3) || deltaT < 0) {
                ALog.d("WeatherList=REQUEST, Reason=DATA_TIMEOUT, City='%s', Time='%s', Now='%s'", mCityName,
                        new Date(curr.baseTimestamp), new Date(now));
                // In retail mode the fixed forecasts are sent again instead of real data being
                // requested.
                if (mRetailModeEnabled) {
                    populateRetailModeData();
                } else {
                    fetchData(mCityName);
                }
                // Images are refreshed now with the old data; the fetch callbacks refresh again
                // when results arrive.
                mWeatherView.refreshImages(now);
                mNextWeatherView.refreshImages(now);
            }
        }
    }

    /**
     * Full refresh: requests weather for every time zone the clock offers. Each guard returns
     * quietly, so callers may invoke it at any point in the lifecycle.
     */
    private void fetchData() {
        ALog.d("WeatherList=REQUEST");

        // A request made while not resumed is dropped, not deferred.
        if (!isResumed()) {
            ALog.v("WeatherList=REQUEST, State=CANCEL, Reason=NOT_RESUMED");
            return;
        }
        ClockFragment clock = getClockFragment();
        if (clock == null) {
            ALog.w("WeatherList=REQUEST, State=CANCEL, Reason=NO_CLOCK");
            return;
        }
        TimeZoneList tzList = clock.getAvailableTimeZones();
        if (tzList == null) {
            ALog.d("WeatherList=REQUEST, State=CANCEL, Reason=NO_TIMEZONE_AVAILABLE");
            return;
        }
        int tzCount = tzList.getCount();
        if (tzCount == 0) {
            ALog.d("WeatherList=REQUEST, State=CANCEL, Reason=NO_TIMEZONE_AVAILABLE");
            return;
        }

        // One slot per time zone, in list order. Cached entries are reused, and a missing one
        // becomes a new WeatherViewData with its zone resolved from the Olson id.
        // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown id does not
        // fail here.
        WeatherViewData[] data = new WeatherViewData[tzCount];
        String name, timeZoneId;
        TimeZone timeZone;
        for (int i = 0; i < tzCount; i++) {
            name = tzList.getDisplayNameAt(i);
            data[i] = mWeatherData.get(name);
            if (data[i] == null) {
                timeZoneId = tzList.getOlsonIdAt(i);
                timeZone = TimeZone.getTimeZone(timeZoneId);
                data[i] = new WeatherViewData(name, timeZone);
            }
        }

        ALog.d("WeatherList=REQUEST, State=SUCCESS");
        // The returned task is kept so the callback can tell whether its result is still the
        // latest full fetch.
        mFetchTask = WeatherViewData.fetch(getActivity().getContentResolver(),
                new WeatherViewData.FetchTaskUpdate() {
                    @Override
                    public void update(WeatherViewData.FetchTask task, WeatherViewData[] data) {
                        ALog.v("WeatherList=RECEIVED");
                        // A cancelled task's result is dropped before any state is touched.
                        if (task.isCancelled()) {
                            ALog.d("WeatherList=RECEIVED, State=CANCEL, Reason=TASK_CANCELED");
                            return;
                        }
                        // A result from a task other than mFetchTask belongs to a superseded full
                        // fetch and is ignored.
                        if (mFetchTask != task) {
                            ALog.v("WeatherList=RECEIVED, State=CANCEL, Reason=DIFFERENT_TASK");
                            return;
                        }
                        mFetchTask = null;
                        // The cache is rebuilt entirely from the result, so cities missing from it
                        // lose their data; if two entries share a cityName, the later one wins.
                        mWeatherData.clear();
                        for (WeatherViewData viewdata : data) {
                            mWeatherData.put(viewdata.cityName, viewdata);
                        }
                        long now = System.currentTimeMillis();

                        // Both views are rebound from the new cache, and a city absent from the
                        // result passes null to setData.
                        WeatherViewData weatherViewData = mWeatherData.get(mCityName);
                        mWeatherView.setData(weatherViewData);
                        mWeatherView.refreshImages(now);
                        WeatherViewData nextWeatherViewData = mWeatherData.get(mNextCityName);
                        mNextWeatherView.setData(nextWeatherViewData);
                        mNextWeatherView.refreshImages(now);
                    }
                }, data);

    }
    /**
     * Single-city refresh with the same guards as the full one. Its task is not kept in
     * mFetchTask, so a newer fetch does not supersede it, and any result that is not cancelled or
     * empty is written.
     */
    private void fetchData(String city) {
        ALog.d("WeatherList=REQUEST_CITY, City='%s'", city);
        if (!isResumed()) {
            ALog.d("WeatherList=REQUEST_CITY, State=CANCEL, Reason=NOT_RESUMED");
            return;
        }
        ClockFragment clock = getClockFragment();
        if (clock == null) {
            ALog.w("WeatherList=REQUEST_CITY, State=CANCEL, Reason=NO_CLOCK");
            return;
        }
        TimeZoneList tzList = clock.getAvailableTimeZones();
        if (tzList == null || tzList.getCount() == 0) {
            ALog.v("WeatherList=REQUEST_CITY, State=CANCEL, Reason=NO_TIMEZONE_AVAILABLE");
            return;
        }
        // The cached entry is reused when present. Otherwise the city must appear in the time-zone
        // list, because its Olson id is needed to build a new entry; a city not found ends the
        // request.
        WeatherViewData data = mWeatherData.get(city);
        String timeZoneId;
        TimeZone timeZone;
        if (data == null) {
            int timezoneIndex = tzList.indexOf(city);
            if (timezoneIndex < 0) {
                ALog.v("WeatherList=REQUEST_CITY, State=CANCEL, Reason=CITY_TZ_INFO_NOT FOUND");
                return;
            }
            timeZoneId = tzList.getOlsonIdAt(timezoneIndex);
            timeZone = TimeZone.getTimeZone(timeZoneId);
            data = new WeatherViewData(city, timeZone);
        }
        ALog.v("WeatherList=REQUEST_CITY, City='%s', State=SUCCESS", city);
        // The single entry is passed to fetch, and only the first element of the result is used.
        WeatherViewData.fetch(getActivity().getContentResolver(),
                new WeatherViewData.FetchTaskUpdate() {
                    @Override
                    public void update(WeatherViewData.FetchTask task, WeatherViewData[] data) {
                        ALog.v("WeatherList=RECEIVED_CITY, City='%s'", city);
                        if (task.isCancelled()) {
                            ALog.v("WeatherList=RECEIVED_CITY, City='%s', State=CANCEL, Reason=TASK_CANCELED",
                                    city);
                            return;
                        }
                        // An empty result leaves the cache and both views unchanged.
                        if (data.length == 0) {
                            ALog.v("WeatherList=RECEIVED_CITY, City='%s', State=CANCEL, Reason=EMPTY_RESULTS",
                                    city);
                            return;
                        }

                        // Stored under the requested name, not data[0].cityName, so the key
                        // matches what mCityName and the time-zone list use.
                        mWeatherData.put(city, data[0]);
                        ALog.v("WeatherList=RECEIVED_CITY, City='%s'", city);
                        // Views are rebound only when the city is current or next. The two inner
                        // checks are independent, so a city that is both updates both views.
                        if (mCityName.equals(city) || Objects.equals(mNextCityName, city)) {
                            long now = System.currentTimeMillis();
                            if (Objects.equals(mCityName, city)) {
                                ALog.v("WeatherList=RECEIVED_CITY, City='%s', Time='%s', Now='%s', Set=CURRENT",
                                        city, new Date(data[0].baseTimestamp), new Date());
                                mWeatherView.setData(data[0]);
                                mWeatherView.refreshImages(now);
                            }
                            if (Objects.equals(mNextCityName, city)) {
                                ALog.v("WeatherList=RECEIVED_CITY, City='%s', Time='%s', Now='%s', Set=NEXT",
                                        city, new Date(data[0].baseTimestamp), new Date());
                                mNextWeatherView.setData(data[0]);
                                mNextWeatherView.refreshImages(now);
                            }
                        } else {
                            ALog.v("WeatherList=RECEIVED_CITY, City='%s', State=NOT_SET, Reason=NOT_ACTIVE", city);
                        }
                    }
                }, data
        );
    }
    /**
     * Turning retail mode on sends the fixed data at once; turning it off does nothing here beyond
     * the superclass call.
     */
    @Override
    public void setRetailMode(boolean enable) {
        super.setRetailMode(enable);
        ALog.d("setRetailMode %s", enable ? "ON" : "OFF");
        if (enable) {
            populateRetailModeData();
        }
    }

    /**
     * Builds a 13-entry hourly forecast, from the aligned start time to twelve hours later, for
     * each of the first four time zones that exist. Each one is enqueued as a CREATE_OR_UPDATE
     * message to the destination "watch". The cache and views are not updated here.
     */
    private void populateRetailModeData() {
        ALog.d("populateRetailModeData");
        long now = System.currentTimeMillis();
        // Rounds down to a multiple of three hours since the epoch, so calls within one window
        // produce identical keys. For example, 10:47 UTC becomes 09:00 UTC, since epoch multiples
        // of three hours fall on 00, 03, 06 and so on UTC.
        now -= (now % TimeUnit.HOURS.toMillis(3));
        ClockFragment clock = getClockFragment();
        if (clock == null) {
            ALog.e("No clock fragment");
            return;
        }
        TimeZoneList tzList = clock.getAvailableTimeZones();
        if (tzList == null || tzList.getCount() == 0) {
            ALog.e("No timezones");
            return;
        }
        ALog.d("Timezones count: %d, %s", tzList.getCount(), tzList.getAllNames());
        // The first zone always gets a forecast, since the empty-list case has already returned.
        String tzName = tzList.getDisplayNameAt(0);
        HashMap<Long, Weather> weatherForecast1 = new HashMap<>();
        // Keys are absolute epoch milliseconds, one per hour: now, now + 1h, and so on up to now +
        // 12h.
        weatherForecast1.put(now, new WeatherBuilder().setCityName(tzName).setWeatherState("Partly Cloudy")
                .setWeatherIcon("partly-cloudy-day").setTemperature(63).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(1) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(64).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(2) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(64).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(3) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(65).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(4) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(67).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(5) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(71).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(6) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(73).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(7) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(70).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(8) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(68).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(9) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Sunny").setWeatherIcon("clear-day").setTemperature(66).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(10) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(64).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(11) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(63).build());
        weatherForecast1.put(TimeUnit.HOURS.toMillis(12) + now, new WeatherBuilder().setCityName(tzName)
                .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(62).build());

        // Each city's message is enqueued as soon as its map is built, so an early return later
        // still leaves the earlier cities sent.
        RequestManager.enqueueRequest(getActivity(),
                new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE)
                .setDestination("watch")
                .setPayload(new WeatherComplicationDataBuilder()
                    .setCityName(tzName)
                    .setWeatherStateForecast(weatherForecast1)
                    .build())
                .build());

        // Each additional sample city is sent only when the list has a time zone for it.
        if (tzList.getCount() > 1) {
            // Second city, with its own fixed temperatures and conditions.
            tzName = tzList.getDisplayNameAt(1);
            HashMap<Long, Weather> weatherForecast2 = new HashMap<>();
            weatherForecast2.put(now, new WeatherBuilder().setCityName(tzName).setWeatherState("Partly Cloudy")
                    .setWeatherIcon("partly-cloudy-day").setTemperature(57).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(1) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(60).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(2) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(61).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(3) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(63).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(4) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(64).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(5) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(67).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(6) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(70).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(7) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(71).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(8) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(68).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(9) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(66).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(10) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(64).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(11) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(63).build());
            weatherForecast2.put(TimeUnit.HOURS.toMillis(12) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(62).build());

            RequestManager.enqueueRequest(getActivity(),
                    new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE)
                    .setDestination("watch")
                    .setPayload(new WeatherComplicationDataBuilder()
                        .setCityName(tzName)
                        .setWeatherStateForecast(weatherForecast2)
                        .build())
                    .build());

            // With exactly two zones the method stops here after two messages; otherwise it goes
            // on to the third.
            if (tzList.getCount() <= 2) {
                return;
            }
            // Third city: starts foggy, then clears before night.
            tzName = tzList.getDisplayNameAt(2);
            HashMap<Long, Weather> weatherForecast3 = new HashMap<>();
            weatherForecast3.put(now, new WeatherBuilder().setCityName(tzName).setWeatherState("Fog")
                    .setWeatherIcon("fog").setTemperature(63).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(1) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Fog").setWeatherIcon("fog").setTemperature(68).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(2) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Fog").setWeatherIcon("fog").setTemperature(68).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(3) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Fog").setWeatherIcon("fog").setTemperature(68).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(4) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(70).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(5) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(74).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(6) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy").setWeatherIcon("partly-cloudy-day").setTemperature(78).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(7) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(81).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(8) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(79).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(9) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(74).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(10) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(72).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(11) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(68).build());
            weatherForecast3.put(TimeUnit.HOURS.toMillis(12) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(68).build());

            RequestManager.enqueueRequest(getActivity(),
                    new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE)
                    .setDestination("watch")
                    .setPayload(new WeatherComplicationDataBuilder()
                            .setCityName(tzName)
                            .setWeatherStateForecast(weatherForecast3)
                            .build())
                    .build());

            // With three zones the method stops here after three messages. Zones beyond the fourth
            // never get sample data.
            if (tzList.getCount() <= 3) {
                return;
            }
            // Fourth and last city that receives sample data, with rain for the first six hours.
            tzName = tzList.getDisplayNameAt(3);
            HashMap<Long, Weather> weatherForecast4 = new HashMap<>();
            weatherForecast4.put(now, new WeatherBuilder().setCityName(tzName).setWeatherState("Rain")
                    .setWeatherIcon("rain").setTemperature(44).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(1) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(45).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(2) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(45).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(3) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(48).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(4) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(51).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(5) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(52).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(6) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Rain").setWeatherIcon("rain").setTemperature(54).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(7) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(53).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(8) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(51).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(9) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Cloudy Night").setWeatherIcon("cloudy-night").setTemperature(46).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(10) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(44).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(11) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(43).build());
            weatherForecast4.put(TimeUnit.HOURS.toMillis(12) + now, new WeatherBuilder().setCityName(tzName)
                    .setWeatherState("Partly Cloudy Night").setWeatherIcon("partly-cloudy-night").setTemperature(42).build());

            RequestManager.enqueueRequest(getActivity(),
                    new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE)
                    .setDestination("watch")
                    .setPayload(new WeatherComplicationDataBuilder()
                            .setCityName(tzName)
                            .setWeatherStateForecast(weatherForecast4)
                            .build())
                    .build());
        }
    }


}
