/*
 * Drives the launcher's clock page and its complication pages the way the wearer and the phone do.
 * Each test calls start with optional user records, given as type and data pairs and inserted into
 * the companion store, and then holds the ClockFragment. Input arrives as touches dispatched to
 * the window, broadcasts, provider updates, and alarms fired through ShadowAlarmManager. frames
 * and waitFor advance the main looper in small steps and draw the window into a 320 by 320 bitmap.
 * That lets animations, scrollers and background loads settle, and it gives pixels to sample for
 * the ring and wedge checks.
 */
package com.galteria.clockfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.custom.NumberPicker;
import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.fragmentutils.Clock;
import com.galteria.fragmentutils.Drawing;
import com.galteria.looks.LooksContract;
import com.galteria.olios.model.record.DataRecords;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherBuilder;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.phone_state.WeatherComplicationDataBuilder;
import com.galteria.server.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The clock page and its complications, driven as the wearer and the phone drive them: the
 * launcher started paired, touches on its window, broadcasts, and rows the companion app holds.
 * Frames are drawn as the display would (Robolectric draws none), so scrollers and wedges land.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplicationsTest {

    /**
     * A single enabled time-zone entry in the companion's JSON form, spliced into time-zones
     * lists.
     */
    private static final String TOKYO = "{\"olsonId\":\"Asia/Tokyo\",\"displayName\":\"Tokyo, Japan\",\"enabled\":true}";
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE));
    /**
     * The ring helpers assume this size: centre at 160,160 and a ring radius of 150 px.
     */
    private final Bitmap mScreen = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    private ViewPagerActivity mActivity;
    private ClockFragment mClock;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so start only needs to add the records that a test changes.
        StandIns.register();
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
    }

    @Test
    public void clockFaceTicksAndFollowsTheFormat() throws Exception {
        start();
        Clock analog = (Clock) mClock.getView().findViewById(R.id.clock);
        View digital = mClock.getView().findViewById(R.id.digital_clock);
        assertEquals(View.VISIBLE, ((View) analog).getVisibility());
        assertEquals(View.GONE, digital.getVisibility());
        // At start the complication title is hidden, at alpha 0.
        assertEquals(0f, mClock.getView().findViewById(R.id.title).getAlpha(), 0f);

        // Taken before the forced tick, so assertShowsTimeSince can bracket the shown time between
        // this moment and the check.
        long ticked = System.currentTimeMillis();
        analog.setTime(new Clock.Time());
        frames(1000);
        assertShowsTimeSince(ticked, analog, TimeZone.getDefault());

        long formatted = System.currentTimeMillis();
        // The mode changes while the face is showing, so the face has to follow it live rather
        // than at startup.
        setDigital();
        waitFor(() -> digital.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((View) analog).getVisibility());
        assertEquals(View.GONE, mClock.getView().findViewById(R.id.indices).getVisibility());
        assertShowsTimeSince(formatted, (Clock) digital, TimeZone.getDefault());
    }

    @Test
    public void worldClockSwipesThroughTheUsersTimeZonesWithTheHandsSkewing() throws Exception {
        // The count of 3 is the local page plus the two enabled entries; Paris is disabled and
        // left out.
        start("time-zones", "{\"timeZones\":[" + TOKYO + ","
                + "{\"olsonId\":\"Europe/Paris\",\"displayName\":\"Paris\",\"enabled\":false},"
                + "{\"olsonId\":\"America/New_York\",\"displayName\":\"New York - NY\",\"enabled\":true}]}");
        Clock analog = (Clock) mClock.getView().findViewById(R.id.clock);
        assertEquals(3, mClock.getAvailableTimeZones().getCount());

        // The press starts near the bottom edge at y 290 and moves up 10 px per frame to 240, so
        // the swipe is still in progress when the skew is read.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, 160, 290);
        for (int y = 280; y >= 240; y -= 10) {
            frames(16);
            touch(MotionEvent.ACTION_MOVE, down, 160, y);
        }
        assertNotEquals(0f, analog.getHourSkew(), 0f);
        // Taken before the release, because the time check must cover the moment the settled
        // zone's time is first shown.
        long settled = System.currentTimeMillis();
        // Releasing at 200 completes a 90 px upward swipe, which moves to the next enabled zone.
        touch(MotionEvent.ACTION_UP, down, 160, 200);
        frames(1000);
        assertEquals("Asia/Tokyo", mClock.getTimeZone().getID());
        assertEquals(0f, analog.getHourSkew(), 0f);
        assertShowsTimeSince(settled, analog, TimeZone.getTimeZone("Asia/Tokyo"));

        // The same swipe again moves on to New York, the next enabled entry after Tokyo.
        drag(160, 290, 160, 200, 0);
        assertEquals("America/New_York", mClock.getTimeZone().getID());
        assertTrue(visibleTexts(mClock.getView().findViewById(R.id.time_zone_pager)).contains("New York"));
    }

    @Test
    public void carouselPagesTheUsersComplicationsInOrderAndTheBroadcastBringsOneForward() throws Exception {
        // complications() leaves the array open, so the disabled alarm entry is appended here and
        // the JSON is closed.
        start("complication-settings", complications("schedule", "weather", "stopwatch") + ",{"
                + "\"complicationId\":\"complication.alarm\",\"enabled\":false}]}");
        assertEquals(View.VISIBLE, page(R.id.complication_schedule_id).getVisibility());
        TextView title = (TextView) mClock.getView().findViewById(R.id.title);

        // A right-to-left drag pages forward, from schedule to weather.
        drag(250, 160, 60, 160, 0);
        assertEquals(View.VISIBLE, page(R.id.complication_weather_id).getVisibility());
        assertEquals(View.GONE, page(R.id.complication_schedule_id).getVisibility());
        assertEquals("Weather", title.getText().toString());
        // The title fades out within 600 ms of the page change.
        frames(600);
        assertEquals(0f, title.getAlpha(), 0f);

        // From weather, one backward drag reaches schedule and the second reaches stopwatch, the
        // last page, so backward paging wraps around.
        drag(60, 160, 250, 160, 0);
        drag(60, 160, 250, 160, 0);
        assertEquals(View.VISIBLE, page(R.id.complication_stopwatch_id).getVisibility());

        // The alarm complication is disabled, so asking for it leaves the current page showing.
        switchTo(R.id.complication_alarm_id);
        assertEquals(View.VISIBLE, page(R.id.complication_stopwatch_id).getVisibility());
        switchTo(R.id.complication_weather_id);
        assertEquals(View.VISIBLE, page(R.id.complication_weather_id).getVisibility());
        assertEquals(View.GONE, page(R.id.complication_stopwatch_id).getVisibility());
    }

    @Test
    public void aComplicationShownOnRequestBeforeThePageShownSlidesInOverThatPage() throws Exception {
        // substring(18) drops the 18 characters of the array's opening brace, key and bracket, so
        // the enabled entries follow the disabled pedometer inside a single array.
        start("complication-settings", "{\"complications\":[{\"complicationId\":\"complication.pedometer\","
                + "\"enabled\":false}," + complications("notifications", "weather").substring(18) + "]}");
        switchTo(R.id.complication_weather_id);
        View weather = page(R.id.complication_weather_id);

        // Pedometer is disabled in the settings, yet this request still brings it on screen.
        mClock.setCurrentComplication(R.id.complication_pedometer_id, true);
        frames(100);
        // After 100 ms the weather page is part-way faded, and notifications, the next page in
        // order, is never shown in between.
        assertTrue(weather.getAlpha() < 1);
        assertEquals(View.GONE, page(R.id.complication_notifications_id).getVisibility());
        frames(1000);
        assertEquals(View.VISIBLE, page(R.id.complication_pedometer_id).getVisibility());
        assertEquals(View.GONE, weather.getVisibility());
    }

    @Test
    public void settingsThatComeDuringABroughtForwardPageChangeLeaveAPageTheyEnable() throws Exception {
        start("complication-settings", complications("notifications", "schedule", "weather", "timer") + "]}");
        // This starts a change to the timer page, which the settings update below then removes.
        mClock.setCurrentComplication(R.id.complication_timer_id, false);
        ContentValues record = new ContentValues();
        // The new settings keep only schedule and weather, dropping both the timer and
        // notifications.
        record.put(DataRecords.COLUMN_NAME_DATA, complications("schedule", "weather") + "]}");
        mResolver.update(DataRecords.USER_CONTENT_URI, record, DataRecords.COLUMN_NAME_TYPE + "=?",
                new String[]{"complication-settings"});
        // The settings are applied while the change has not moved on from its first frame.
        for (int i = 0; i < 500 && mClock.isComplicationActive(R.id.complication_timer_id); i++) {
            Thread.sleep(10);
            // Each pass lets the provider's change notification reach the fragment, for up to 500
            // passes of about 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
        }
        frames(1000);

        // Neither removed page is left showing, and exactly one of the two remaining pages is
        // visible.
        assertEquals(View.GONE, page(R.id.complication_timer_id).getVisibility());
        assertEquals(View.GONE, page(R.id.complication_notifications_id).getVisibility());
        assertNotEquals(page(R.id.complication_schedule_id).getVisibility(), page(R.id.complication_weather_id).getVisibility());
    }

    @Test
    public void alarmIsSetOnTheFaceWithItsDaysArmedIntoTheLaterStreamAndDisarmed() throws Exception {
        start();
        // The page is brought forward by the same broadcast the app listens for, then given a
        // second of frames.
        switchTo(R.id.complication_alarm_id);
        View alarm = page(R.id.complication_alarm_id);

        // The time is set as PM before the hands are turned.
        tap(alarm.findViewById(R.id.am_pm_button));
        // Long press the hour hand (at 12) and turn it to 7, then the minute hand to the half hour.
        turnHand(40, 225);
        // The minute hand's tip is 80 px from centre, and 180 degrees is the half hour (30 minutes
        // at 6 degrees each).
        turnHand(80, 180);
        assertEquals("PM", text(alarm, R.id.am_pm_button));

        // Edit mode opens the day list. The taps go TUE, then ONCE, then MON, and the checks after
        // Set expect the list closed and the button reading MON.
        tap(alarm.findViewById(R.id.edit_mode_button));
        tapDay(alarm, "TUE");
        tapDay(alarm, "ONCE");
        tapDay(alarm, "MON");
        tap(alarm.findViewById(R.id.set_button));
        assertEquals(View.GONE, alarm.findViewById(R.id.selection_list).getVisibility());
        assertEquals("MON", text(alarm, R.id.edit_mode_button));

        tap(alarm.findViewById(R.id.alarm_button));
        // The armed trigger must be within 1 s of the coming Monday 7:30 PM.
        assertEquals(nextHalfPastSeven(Calendar.MONDAY), alarmOf("ClockAlarmManager").getTriggerAtMs(), 1000);
        // Arming adds an ALARM item to the Later stream, whose text starts with the day and
        // includes the time.
        String later = laterStreamText("ALARM");
        assertTrue(later, later.startsWith("Alarm Set Mon ") && later.contains("07:30 PM"));

        // A second tap disarms the alarm: both the scheduled alarm and the Later item go away.
        tap(alarm.findViewById(R.id.alarm_button));
        assertNull(alarmOf("ClockAlarmManager"));
        assertNull(laterStreamText("ALARM"));
    }

    @Test
    @Config(instrumentedPackages = {"com.galteria.fragmentutils.ClockAlarmManager", "com.galteria.util.RecoveryTimer"})
    public void alarmKeepsItsWallClockTimeAcrossADaylightSavingChange() throws Exception {
        // The alarm reads the clock twice, once for the delay and once to schedule it: on Robolectric's clock,
        // set to now, both reads give the same millisecond.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Kept so the finally block can restore the default zone for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        // Clocks go forward an hour at noon tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar autumn = Calendar.getInstance();
        autumn.add(Calendar.DAY_OF_MONTH, 100);
        // The raw offset is 0, and the default one-hour saving starts at noon on tomorrow's date
        // and ends 100 days later at noon, so every date in the coming week is inside the summer
        // period once it begins.
        TimeZone.setDefault(new SimpleTimeZone(0, "Summer tomorrow", tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH), 0, 12 * 3600000, autumn.get(Calendar.MONTH),
                autumn.get(Calendar.DAY_OF_MONTH), 0, 12 * 3600000));
        try {
            start();
            switchTo(R.id.complication_alarm_id);
            View alarm = page(R.id.complication_alarm_id);
            tap(alarm.findViewById(R.id.am_pm_button));
            turnHand(40, 225);
            turnHand(80, 180);
            // Picks a day other than today, so the next 7:30 PM on it is tomorrow at the earliest
            // and comes after the noon change; on a Monday it picks Tuesday.
            int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? Calendar.TUESDAY : Calendar.MONDAY;
            tap(alarm.findViewById(R.id.edit_mode_button));
            tapDay(alarm, day == Calendar.MONDAY ? "MON" : "TUE");
            tap(alarm.findViewById(R.id.set_button));
            tap(alarm.findViewById(R.id.alarm_button));

            // There is no tolerance here: the trigger must be 19:30 on the summer wall clock,
            // which a fixed delay added across the change would miss by an hour.
            assertEquals(nextHalfPastSeven(day), alarmOf("ClockAlarmManager").getTriggerAtMs());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The next 7:30 PM on the given day of the week, on the wall clock of the default zone. */
    private static long nextHalfPastSeven(int dayOfWeek) {
        // The search starts at 19:30:00.000 today and adds one day at a time until the weekday
        // matches and the time has not passed. Calendar.add on the day keeps the wall-clock time
        // even across a zone change. For example, on a Monday at 20:00 asking for MONDAY gives the
        // following Monday.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 19);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        while (at.get(Calendar.DAY_OF_WEEK) != dayOfWeek || at.getTimeInMillis() < System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at.getTimeInMillis();
    }

    @Test
    public void minuteHandTurnedJustBefore12SetsTheNextHour() throws Exception {
        start();
        switchTo(R.id.complication_alarm_id);
        Clock clock = (Clock) page(R.id.complication_alarm_id).findViewById(R.id.editable_clock);
        // From 12:00, on past 55 minutes to 58.6, which is nearest the full hour.
        turnHand(80, 352);
        // 352 degrees is 58.6 minutes at 6 degrees a minute; rounding to the full hour carries
        // into hour 1.
        assertEquals(1, clock.getTime().hours);
        assertEquals(0, clock.getTime().minutes);
    }

    @Test
    public void alarmSetOnThePickersRingsAtItsTimeAndATapStopsIt() throws Exception {
        // Digital mode is set before start, so the alarm page opens with number wheels in place of
        // hands.
        setDigital();
        start();
        switchTo(R.id.complication_alarm_id);
        View alarm = page(R.id.complication_alarm_id);
        ShadowAlarmManager.ScheduledAlarm ring = null;
        // Set to the next minute; set again should that minute come before the alarm is armed.
        for (int tries = 0; ring == null && tries < 3; tries++) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, 1);
            int hour = at.get(Calendar.HOUR);
            // Calendar.HOUR gives 0 to 11, and the wheel shows 12 where that value is 0.
            turn((NumberPicker) alarm.findViewById(R.id.hours_setter), hour == 0 ? 12 : hour, 12);
            turn((NumberPicker) alarm.findViewById(R.id.minutes_setter), at.get(Calendar.MINUTE), 60);
            // The AM/PM button is flipped only when it differs from the target minute's half of
            // the day.
            if (!text(alarm, R.id.am_pm_button).equals(at.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM")) {
                tap(alarm.findViewById(R.id.am_pm_button));
            }
            tap(alarm.findViewById(R.id.alarm_button));
            ring = alarmOf("ClockAlarmManager");
            // A trigger more than a minute away means the target minute passed before arming and
            // the alarm went to the next day, so it is disarmed and tried again.
            if (ring.getTriggerAtMs() - System.currentTimeMillis() > TimeUnit.MINUTES.toMillis(1)) {
                tap(alarm.findViewById(R.id.alarm_button));
                ring = null;
            }
        }
        // Once armed, the page shows its static time view in place of the wheels.
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.static_view).getVisibility());
        // Stored, so a restart after it finds the one-time alarm expired.
        assertEquals(ring.getTriggerAtMs(), AlarmModel.getAlarmModel(mResolver).getTimeInMilliseconds(), 1000);
        // Switching away means that ringing has to bring the alarm page back to the front.
        switchTo(R.id.complication_notifications_id);

        // Delivers the alarm's PendingIntent as if the alarm had come due.
        mAlarms.fireAlarm(ring);
        frames(1000);
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        // Ringing brought the alarm page forward and showed the tap area that stops it.
        assertEquals(View.VISIBLE, alarm.getVisibility());
        View stop = alarm.findViewById(R.id.disable_vibration_click_area);
        assertEquals(View.VISIBLE, stop.getVisibility());

        // The tap stops the vibration, hides the tap area and removes the ALARM item from the
        // Later stream.
        tap(stop);
        waitFor(() -> !shadowOf(vibrator).isVibrating());
        assertEquals(View.GONE, stop.getVisibility());
        assertNull(laterStreamText("ALARM"));
    }

    @Test
    public void timerCountsDownPausesResumesResetsAndAlertsAtTheEnd() throws Exception {
        start();
        switchTo(R.id.complication_timer_id);
        View timer = page(R.id.complication_timer_id);
        View button = timer.findViewById(R.id.button);

        // The first tap starts the default duration. After 2 s the countdown reads 01:09:5x, which
        // is 70 minutes less about 2 seconds.
        tap(button);
        frames(2000);
        assertEquals("PAUSE", text(timer, R.id.button));
        assertTrue(countdown(timer), countdown(timer).startsWith("01:09:5"));
        tap(button);
        assertEquals("RESUME", text(timer, R.id.button));
        // A paused timer keeps no end alarm scheduled.
        assertNull(alarmOf("Intent_TimerComplication_Timer"));
        tap(timer.findViewById(R.id.reset_button));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.hours_setter).getVisibility());
        assertEquals("START", text(timer, R.id.button));

        // Start, pause, resume: three taps leave the timer running again, with the button showing
        // PAUSE.
        tap(button);
        tap(button);
        tap(button);
        assertEquals("PAUSE", text(timer, R.id.button));
        ShadowAlarmManager.ScheduledAlarm end = alarmOf("Intent_TimerComplication_Timer");
        // The end alarm falls about 70 minutes ahead, within a minute, since the earlier run was
        // reset.
        assertEquals(70 * 60 * 1000, end.getTriggerAtMs() - System.currentTimeMillis(), 60 * 1000);
        switchTo(R.id.complication_notifications_id);

        mAlarms.fireAlarm(end);
        frames(1000);
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertEquals(View.VISIBLE, timer.getVisibility());
        // At the end the button offers CANCEL and every digit reads zero.
        assertEquals("CANCEL", text(timer, R.id.button));
        assertEquals("00:00:00", countdown(timer));

        // Cancelling stops the vibration and returns the timer to its setters.
        tap(button);
        waitFor(() -> !shadowOf(vibrator).isVibrating());
        assertEquals("START", text(timer, R.id.button));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.hours_setter).getVisibility());
    }

    @Test
    public void timerAndAlarmDigitsLieSideBySideInTheirFrames() throws Exception {
        setDigital();
        start();
        switchTo(R.id.complication_timer_id);
        View timer = page(R.id.complication_timer_id);
        tap(timer.findViewById(R.id.button));
        // Once running, the countdown's eight digit and colon views must run left to right inside
        // their shared frame.
        assertInOrderWithinTheirFrame(timer, R.id.hours_dec, R.id.hours, R.id.hrs_mins_colon, R.id.mins_dec,
                R.id.mins, R.id.mins_secs_colon, R.id.secs_dec, R.id.secs);

        switchTo(R.id.complication_alarm_id);
        View alarm = page(R.id.complication_alarm_id);
        // Arming the alarm shows its static digit views, which are checked the same way.
        tap(alarm.findViewById(R.id.alarm_button));
        assertInOrderWithinTheirFrame(alarm, R.id.hours_dec_view, R.id.hours_view, R.id.minutes_dec_view, R.id.minutes_view);
    }

    @Test
    public void digitalClockLiesWithinTheCircleAndAboveTheDate() throws Exception {
        setDigital();
        start("complication-settings", complications("schedule") + "]}");
        View digital = mClock.getView().findViewById(R.id.digital_clock);
        // The digital clock is drawn on its own, so only its own pixels are tested.
        Bitmap drawn = Bitmap.createBitmap(digital.getWidth(), digital.getHeight(), Bitmap.Config.ARGB_8888);
        digital.draw(new Canvas(drawn));
        int[] at = new int[2];
        digital.getLocationInWindow(at);
        int[] date = new int[2];
        page(R.id.complication_schedule_id).findViewById(R.id.date_text).getLocationInWindow(date);
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to column i % width and row i / width, offset to window coordinates;
            // with width 100, i = 250 is column 50, row 2.
            int x = at[0] + i % drawn.getWidth();
            int y = at[1] + i / drawn.getWidth();
            // Any pixel more than half opaque must lie within 150 px of the centre (160,160) and
            // above the top of the date text.
            if (Color.alpha(pixels[i]) > 0x80) {
                assertTrue(x + "," + y, Math.hypot(x - 160, y - 160) < 150 && y < date[1]);
            }
        }
    }

    @Test
    public void digitalClockDigitsMoveToTheLooksPositionsWhenTheLookChanges() throws Exception {
        setDigital();
        start();
        View digital = mClock.getView().findViewById(R.id.digital_clock);
        // The leftmost opaque column under the starting look, used as the baseline.
        int steel = leftmostInk(digital);
        // As the settings' look page changes the current look.
        ContentValues black = new ContentValues();
        black.put(LooksContract.CurrentLook.COLUMN_NAME_NAME, "Model1_Black");
        // Writes the current look row, as the settings' look page would.
        mResolver.update(LooksContract.CurrentLook.CONTENT_URI, black, null, null);
        waitFor(() -> "Model1_Black".equals(mActivity.getLook()));
        // The new look's attributes reach the face after the look's name.
        waitFor(() -> leftmostInk(digital) != steel);
        // Model1_Black centres the hours' first digit at 26 px, 10 px left of the other looks.
        assertEquals(steel - 10, leftmostInk(digital));
    }

    @Test
    public void stopwatchStartsStopsAndResets() throws Exception {
        start();
        switchTo(R.id.complication_stopwatch_id);
        View stopwatch = page(R.id.complication_stopwatch_id);

        tap(stopwatch.findViewById(R.id.button));
        frames(1000);
        // While running, the button reads STOP and the time has moved off zero.
        assertEquals("STOP", text(stopwatch, R.id.button));
        assertNotEquals("00:00:00", elapsed(stopwatch));
        tap(stopwatch.findViewById(R.id.button));
        // The reading taken when stopped must not change over the next second.
        String stopped = elapsed(stopwatch);
        frames(1000);
        assertEquals(stopped, elapsed(stopwatch));
        assertEquals("START", text(stopwatch, R.id.button));

        tap(stopwatch.findViewById(R.id.reset_button));
        assertEquals("00:00:00", elapsed(stopwatch));
        // Resetting zeroes the display and hides the reset button itself.
        assertEquals(View.GONE, stopwatch.findViewById(R.id.reset_button).getVisibility());
    }

    @Test
    public void pedometerShowsTodaysStepsAgainstTheGoal() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // The step counter is added before start, so the pedometer finds it when it registers its
        // listener.
        shadowOf(sensors).addSensor(stepCounter);
        start("complication-settings", complications("pedometer") + "]}");
        View pedometer = page(R.id.complication_pedometer_id);
        assertEquals(View.VISIBLE, pedometer.getVisibility());

        // The first reading sets the day's baseline; the second adds to it, 12500 − 10000 = 2500
        // steps, shown as "2,500".
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{10000}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{12500}).build());
        assertEquals("2,500", text(pedometer, R.id.step_count));
        assertEquals("10,000", text(pedometer, R.id.goal_value));
        // A quarter of the goal fills the ring from 12 to 3 o'clock.
        int active = image("schedule_active.png").getPixel(160, 10);
        // 45 degrees lies inside the filled quarter; 180 degrees lies outside it.
        waitFor(() -> ring(45) == active);
        assertNotEquals(active, ring(180));
    }

    @Test
    public void scheduleShowsTheNext12HoursOfEventsAsWedgesWithTheDate() throws Exception {
        start("complication-settings", complications("schedule") + "]}");
        long now = System.currentTimeMillis();
        CalendarComplicationData calendar = new CalendarComplicationData();
        // One event runs 1 to 3 hours ahead, inside the 12-hour dial. The other runs 18 to 20
        // hours ahead, beyond it.
        calendar.addCalendarEvent(new CalendarEvent(new Date(now + HOUR), new Date(now + 3 * HOUR), "Review", "Room B"));
        calendar.addCalendarEvent(new CalendarEvent(new Date(now + 18 * HOUR), new Date(now + 20 * HOUR), "Later", ""));
        fromThePhone(calendar);

        int active = image("schedule_active.png").getPixel(160, 10);
        // The wedge is sampled at the first event's middle, 2 hours ahead. Seven hours ahead,
        // after that event ends, the ring must be unfilled.
        waitFor(() -> ring(dialAngle(now + 2 * HOUR)) == active);
        assertNotEquals(active, ring(dialAngle(now + 7 * HOUR)));
        View schedule = page(R.id.complication_schedule_id);
        Calendar today = Calendar.getInstance();
        // The date text reads like "TUE 3rd"; the ordinal suffix is removed before it is compared
        // with "TUE 3".
        assertEquals(String.format(Locale.US, "%ta %d", today, today.get(Calendar.DAY_OF_MONTH)).toUpperCase(Locale.US),
                text(schedule, R.id.date_text).replaceAll("(st|nd|rd|th)$", ""));
        assertEquals(String.format(Locale.US, "%tB", today).toUpperCase(Locale.US), text(schedule, R.id.month_text));
    }

    @Test
    public void weatherShowsFourThreeHourSlotsForTheTimeZonePagesCity() throws Exception {
        // Two records: weather as the only complication, and Tokyo as the only user zone.
        start("complication-settings", complications("weather") + "]}", "time-zones", "{\"timeZones\":[" + TOKYO + "]}");
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        // Two forecasts are sent: 50° rain for the local zone's slots and 80° clear for Tokyo's.
        fromThePhone(new WeatherComplicationDataBuilder().setCityName("")
                .setWeatherStateForecast(forecast(TimeZone.getDefault(), 50, "rain")).build());
        fromThePhone(new WeatherComplicationDataBuilder().setCityName("Tokyo, Japan")
                .setWeatherStateForecast(forecast(tokyo, 80, "clear-day")).build());
        View weather = page(R.id.complication_weather_id).findViewById(R.id.weather_view);
        // The slots run clockwise from the top right (0-3 o'clock) over the coming 12 hours.
        int[] temperatures = {R.id.top_right_temperature, R.id.bottom_right_temperature,
                R.id.bottom_left_temperature, R.id.top_left_temperature};
        int[] icons = {R.id.top_right_image_view, R.id.bottom_right_image_view,
                R.id.bottom_left_image_view, R.id.top_left_image_view};
        // HOUR runs 0 to 11, and dividing by 3 gives the slot. At 5 PM, HOUR is 5, which gives
        // slot 1, the bottom right.
        int here = Calendar.getInstance().get(Calendar.HOUR) / 3;
        waitFor(() -> text(weather, temperatures[here]).equals("50°"));
        // Following forecast(), the next slot is one degree warmer and the slot three ahead is
        // three degrees warmer.
        assertEquals("51°", text(weather, temperatures[(here + 1) % 4]));
        assertEquals("53°", text(weather, temperatures[(here + 3) % 4]));
        // The current slot is shown at full alpha and the others at 0.3.
        assertEquals(1f, weather.findViewById(temperatures[here]).getAlpha(), 0f);
        assertEquals(0.3f, weather.findViewById(temperatures[(here + 1) % 4]).getAlpha(), 0f);
        // The current slot gets the lit rain icon and the following slot gets the unlit one.
        assertTrue(icon(weather, icons[here]).sameAs(image("weather_icon_rain_on.png")));
        assertTrue(icon(weather, icons[(here + 1) % 4]).sameAs(image("weather_icon_rain_off.png")));

        // An upward swipe moves to Tokyo's page, whose current slot follows Tokyo's hour.
        drag(160, 290, 160, 200, 0);
        int there = Calendar.getInstance(tokyo).get(Calendar.HOUR) / 3;
        waitFor(() -> text(weather, temperatures[there]).equals("80°"));
        assertTrue(icon(weather, icons[there]).sameAs(image("weather_icon_sun_on.png")));
    }

    @Test
    public void weatherSampleDataFillsTheFourSlotsFromTheCurrentOneForACityWithNoWeatherYet() throws Exception {
        start("complication-settings", complications("weather") + "]}");
        // The wearer adds a city where the 12-hour dial stands past its first slot (7 o'clock).
        int offset = Math.floorMod(7 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR), 12);
        TimeZone zone = TimeZone.getTimeZone("GMT+" + offset);
        ContentValues record = new ContentValues();
        record.put(DataRecords.COLUMN_NAME_TYPE, "time-zones");
        record.put(DataRecords.COLUMN_NAME_DATA, "{\"timeZones\":[{\"olsonId\":\"" + zone.getID()
                + "\",\"displayName\":\"Seven\",\"enabled\":true}]}");
        // Its weather is still being fetched when the sample data is asked for.
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks now wait in this executor until runAll, so the new zone's weather fetch can
        // be held back.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        mResolver.insert(DataRecords.USER_CONTENT_URI, record);
        // Runs the queued tasks and frames until the list holds the local zone and the new one,
        // for at most 100 passes.
        for (int i = 0; i < 100 && mClock.getAvailableTimeZones().getCount() != 2; i++) {
            tasks.runAll();
            frames(32);
        }
        // Swipe to the new zone's page before asking for sample data.
        drag(160, 290, 160, 200, 0);
        LocalBroadcastManager.getInstance(mActivity)
                .sendBroadcast(new Intent("com.galteria.events.EventManager.use_sample_data_update"));
        frames(100);

        // The sample has a temperature per 3-hour block of the day; the slots run clockwise from
        // the top right (0-3 o'clock), the current block first.
        View weather = page(R.id.complication_weather_id).findViewById(R.id.weather_view);
        // One temperature for each 3-hour block of the day, starting at midnight.
        int[] sample = {40, 43, 50, 61, 73, 70, 60, 52};
        int[] temperatures = {R.id.top_right_temperature, R.id.bottom_right_temperature,
                R.id.bottom_left_temperature, R.id.top_left_temperature};
        Calendar now = Calendar.getInstance(zone);
        for (int i = 0; i < 4; i++) {
            // The sample uses the 24-hour block, wrapping at 8, and the slot uses the 12-hour
            // block, wrapping at 4. At 19:xx this is block 6 (60°) in slot 2; then block 7 (52°)
            // in slot 3; then block 0 (40°) in slot 0.
            assertEquals(sample[(now.get(Calendar.HOUR_OF_DAY) / 3 + i) % 8] + "°",
                    text(weather, temperatures[(now.get(Calendar.HOUR) / 3 + i) % 4]));
        }
    }

    @Test
    public void notificationsComplicationShowsTheActivityRingAndTheDate() throws Exception {
        // Twelve-minute buckets; the newest is now rounded down to a bucket boundary. On a 12-hour
        // dial, 12 minutes is 6 degrees.
        long bucket = TimeUnit.MINUTES.toMillis(12);
        long newest = System.currentTimeMillis() / bucket * bucket;
        for (int i = 0; i < 5; i++) {
            ContentValues level = new ContentValues();
            level.put(ActivityLevelsContract.COLUMN_NAME_TIMESTAMP, newest - i * bucket);
            level.put(ActivityLevelsContract.COLUMN_NAME_LEVEL, 12);
            // Five buckets, from the newest back, all at the same level.
            mResolver.insert(ActivityLevelsContract.CONTENT_URI, level);
        }
        start();
        View notifications = page(R.id.complication_notifications_id);
        assertEquals(View.VISIBLE, notifications.getVisibility());
        // The ring turns to the newest bucket; bucket i is drawn i slots of 6 degrees behind it.
        View ring = notifications.findViewById(R.id.wedge_view);
        // The whole wedge view is rotated so that its zero points at the newest bucket's place on
        // the dial.
        assertEquals(dialAngle(newest), ring.getRotation(), 0.01f);
        waitFor(() -> unturned(ring, 3) != unturned(ring, 90));
        frames(300);
        // Unrotated, 3° sits in the newest slot (0 to 6°). -21° sits in the slot four back (-24 to
        // -18°), the oldest of the five filled. -33° lies beyond them.
        assertEquals(unturned(ring, 3), unturned(ring, -21));
        assertNotEquals(unturned(ring, 3), unturned(ring, -33));
        // The date field uses month.day.year, for example 03.05.2024 in that form.
        assertEquals(String.format(Locale.US, "%1$tm.%1$td.%1$tY", Calendar.getInstance()),
                text(notifications, R.id.date_field));
    }

    @Test
    public void emptyComplicationShowsTheDateWhenTheUserShowsNone() throws Exception {
        // With the only listed complication disabled, the empty page is shown.
        start("complication-settings", "{\"complications\":[{\"complicationId\":\"complication.timer\",\"enabled\":false}]}");
        View empty = page(R.id.complication_empty_id);
        assertEquals(View.VISIBLE, empty.getVisibility());
        Calendar today = Calendar.getInstance();
        // startsWith allows for any ordinal suffix after the day number.
        assertTrue(text(empty, R.id.date_text).startsWith(String.format(Locale.US, "%ta %d", today,
                today.get(Calendar.DAY_OF_MONTH)).toUpperCase(Locale.US)));
        assertEquals(String.format(Locale.US, "%tB", today).toUpperCase(Locale.US), text(empty, R.id.month_text));
    }

    @Test
    public void retailModeFillsTheComplicationsWithDemoDataInPlaceOfTheUsersZones() throws Exception {
        start("time-zones", "{\"timeZones\":[{\"olsonId\":\"Europe/Lisbon\",\"displayName\":\"Lisbon\",\"enabled\":true}]}");
        View wedges = page(R.id.complication_notifications_id).findViewById(R.id.wedge_view);
        // Turns retail mode on the same way the system broadcast does.
        mActivity.sendBroadcast(new Intent("com.oliodevices.assist.intent.action.RETAIL_MODE")
                .putExtra("retail_mode_state", true));
        frames(500);
        // Fires every alarm already due, so the work that retail mode scheduled for now runs.
        for (ShadowAlarmManager.ScheduledAlarm due : mAlarms.getScheduledAlarms()) {
            if (due.getTriggerAtMs() <= System.currentTimeMillis()) {
                mAlarms.fireAlarm(due);
            }
        }
        frames(500);

        // The wedges turn to the current time, within half a degree.
        assertEquals(dialAngle(System.currentTimeMillis()), wedges.getRotation(), 0.5f);
        Calendar day = Calendar.getInstance();
        // Only the hour is set to 0, so the 24-hour window starts at the current minute past
        // midnight.
        day.set(Calendar.HOUR_OF_DAY, 0);
        CalendarComplicationData demo = CalendarComplicationData.grabScheduleFromPhone(mResolver,
                day.getTime(), new Date(day.getTimeInMillis() + 24 * HOUR));
        // The demo schedule in the store has four events, and "Product Brainstorm" comes first.
        assertEquals(4, demo.getCalendarEvents().size());
        assertEquals("Product Brainstorm", demo.getCalendarEvents().get(0).title);
        switchTo(R.id.complication_weather_id);
        View weather = page(R.id.complication_weather_id).findViewById(R.id.weather_view);
        // The slot shows "?" until some weather has loaded for it.
        waitFor(() -> !text(weather, R.id.top_right_temperature).equals("?"));
        // Demo zones replace the user's: London appears in the pager, Hong Kong has weather data
        // and Lisbon has none.
        assertTrue(visibleTexts(mClock.getView().findViewById(R.id.time_zone_pager)).contains("London"));
        assertNotNull(WeatherComplicationData.weatherDataForCity(mResolver, "Hong Kong"));
        assertNull(WeatherComplicationData.weatherDataForCity(mResolver, "Lisbon"));

        mActivity.sendBroadcast(new Intent("com.oliodevices.assist.intent.action.RETAIL_MODE")
                .putExtra("retail_mode_state", false));
        // Turning retail mode off restores the user's list: the local page, with an empty name,
        // and Lisbon.
        waitFor(() -> mClock.getAvailableTimeZones().getAllNames().equals(Arrays.asList("", "Lisbon")));
    }

    // The program, as it is started and driven

    private void start(String... userRecords) throws Exception {
        // Arguments come as type and data pairs; an odd count throws on the missing data.
        for (int i = 0; i < userRecords.length; i += 2) {
            ContentValues record = new ContentValues();
            record.put(DataRecords.COLUMN_NAME_TYPE, userRecords[i]);
            record.put(DataRecords.COLUMN_NAME_DATA, userRecords[i + 1]);
            mResolver.insert(DataRecords.USER_CONTENT_URI, record);
        }
        mActivity = StandIns.startHome();
        mClock = (ClockFragment) mActivity.getFragmentManager().findFragmentById(R.id.page_clock_id);
        // Half a second of frames lets the pages settle before the test goes on.
        frames(500);
    }

    /** As the phone syncs the watch face mode, which the companion app puts in the current look. */
    private void setDigital() {
        // Read, change and save back, so the other watch UI fields keep their stored values.
        WatchUi watchUi = WatchUi.get(mResolver);
        watchUi.setWatchFaceMode(WatchUi.WatchFaceMode.DIGITAL);
        watchUi.save(mResolver);
    }

    private static String complications(String... enabled) {
        StringBuilder json = new StringBuilder("{\"complications\":[");
        for (String name : enabled) {
            // A comma goes before every entry except the first, and the array is left open. ("a",
            // "b") gives {"complications":[{…a…},{…b…}, and callers close it with "]}" or add more
            // entries.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"complicationId\":\"complication.").append(name).append("\",\"enabled\":true}");
        }
        return json.toString();
    }

    /** What the phone sends the watch, as the companion app lands it in its store. */
    private void fromThePhone(MessagePayload payload) {
        // Queued for the watch as a create-or-update message, through the same request queue the
        // phone's messages use.
        RequestManager.enqueueRequest(mActivity, new MessageBuilder().setDestination("watch")
                .setAction(Message.Action.CREATE_OR_UPDATE).setPayload(payload).build());
    }

    /** One forecast in the middle of each 3-hour slot of the zone, a degree warmer each slot. */
    private static HashMap<Long, Weather> forecast(TimeZone zone, int temperature, String icon) {
        Calendar slot = Calendar.getInstance(zone);
        // Moves to the middle of the current 3-hour slot; at 14:xx, 14 / 3 * 3 + 1 = 13, so the
        // time becomes 13:30. Seconds are left as they were.
        slot.set(Calendar.HOUR_OF_DAY, slot.get(Calendar.HOUR_OF_DAY) / 3 * 3 + 1);
        slot.set(Calendar.MINUTE, 30);
        HashMap<Long, Weather> forecast = new HashMap<>();
        // Nine forecasts, from four slots before to four after, with temperature plus i; 50 gives
        // 46 to 54.
        for (int i = -4; i <= 4; i++) {
            forecast.put(slot.getTimeInMillis() + i * 3 * HOUR, new WeatherBuilder().setWeatherIcon(icon)
                    .setTemperature(temperature + i).build());
        }
        return forecast;
    }

    private void switchTo(int complicationId) {
        // The extra names the complication page to bring forward.
        mActivity.sendBroadcast(new Intent("switch_complication").putExtra("switch_complication_id", complicationId));
        frames(1000);
    }

    /** Idles the main looper frame by frame, drawing each frame as the display does. */
    private void frames(long millis) {
        // Each frame is 16 ms of looper time, followed by a full draw of the window.
        StandIns.frames(mActivity, new Canvas(mScreen), millis);
    }

    /** Runs frames until the condition holds, giving background loads and drawing time. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 passes of 32 ms of frames, with 10 ms sleeps so other threads can finish;
        // then a failure reads "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            frames(32);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void touch(int action, long downTime, float x, float y) {
        // Every event in a gesture shares the down time, so the view sees one gesture, and each
        // event is stamped with the current uptime.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // 48 ms between down and up is a tap, well short of a long press; the 400 ms after it lets
        // the result settle.
        frames(48);
        touch(MotionEvent.ACTION_UP, down, x, y);
        frames(400);
    }

    private void drag(float x0, float y0, float x1, float y1, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x0, y0);
        frames(holdMillis);
        // Ten equal steps with a frame before each; from x 250 to 60 that is 19 px per step.
        for (int i = 1; i <= 10; i++) {
            frames(16);
            touch(MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, down, x1, y1);
        frames(1000);
    }

    private void tapDay(View alarm, String day) {
        ViewGroup days = (ViewGroup) alarm.findViewById(R.id.toggleable_list);
        for (int i = 0; i < days.getChildCount(); i++) {
            // Finds the row by its button text; if no row has that text, it fails with the day's
            // name.
            if (text(days.getChildAt(i), R.id.row_button).equals(day)) {
                tap(days.getChildAt(i));
                return;
            }
        }
        throw new AssertionError(day);
    }

    /** Long presses a hand's tip (at 12) and turns it clockwise to the dial angle. */
    private void turnHand(float length, float toDegrees) {
        long down = SystemClock.uptimeMillis();
        // Presses at the tip of a hand pointing at 12, straight above the centre.
        touch(MotionEvent.ACTION_DOWN, down, 160, 160 - length);
        // Holding 700 ms without moving makes it a long press.
        frames(700);
        // Steps of 15 degrees on a 60 px radius, with the last step clamped to the target. 225
        // takes 15 steps; 352 steps to 345 and then to 352.
        for (float degrees = 15; degrees < toDegrees + 15; degrees += 15) {
            frames(16);
            double radians = Math.toRadians(Math.min(degrees, toDegrees));
            touch(MotionEvent.ACTION_MOVE, down, (float) (160 + 60 * Math.sin(radians)), (float) (160 - 60 * Math.cos(radians)));
        }
        // Releasing at the centre ends the drag without moving the hand further.
        touch(MotionEvent.ACTION_UP, down, 160, 160);
        frames(500);
    }

    /** Turns a number wheel by the fewest whole rows to the value, slowly enough not to fling. */
    private void turn(NumberPicker picker, int value, int span) {
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        float x = at[0] + picker.getWidth() / 2f;
        float y = at[1] + picker.getHeight() / 2f;
        // The wheel shows three rows, so a row is a third of its height.
        float row = picker.getHeight() / 3f;
        // Takes the shorter way around. With span 60, from 58 to 3 is floorMod(-55, 60) = 5 rows
        // forward; from 3 to 58 is 55, more than 30, so −5.
        int rows = Math.floorMod(value - picker.getValue(), span);
        if (rows > span / 2) {
            rows -= span;
        }
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        // The first move goes just past the touch slop so that the following moves scroll; forward
        // rows move the finger up.
        float moved = (ViewConfiguration.get(mActivity).getScaledTouchSlop() + 1) * (rows > 0 ? -1 : 1);
        touch(MotionEvent.ACTION_MOVE, down, x, y + moved);
        // Two half-row moves per row.
        for (int i = 0; i < Math.abs(rows) * 2; i++) {
            moved += rows > 0 ? -row / 2 : row / 2;
            touch(MotionEvent.ACTION_MOVE, down, x, y + moved);
        }
        // Pausing and then moving to the same spot leaves no speed at release.
        frames(300);
        touch(MotionEvent.ACTION_MOVE, down, x, y + moved);
        frames(300);
        touch(MotionEvent.ACTION_UP, down, x, y + moved);
        frames(500);
        assertEquals(value, picker.getValue());
    }

    private View page(int complicationId) {
        // Each complication page is a fragment whose id is the complication id.
        return mActivity.getFragmentManager().findFragmentById(complicationId).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String visibleTexts(View pager) {
        StringBuilder texts = new StringBuilder();
        // Joins every child's text, visible or not, each followed by "|".
        for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
            texts.append(((TextView) ((ViewGroup) pager).getChildAt(i)).getText()).append('|');
        }
        return texts.toString();
    }

    private static String countdown(View timer) {
        // Reads the countdown as HH:MM:SS from its six digit views.
        return text(timer, R.id.hours_dec) + text(timer, R.id.hours) + ":" + text(timer, R.id.mins_dec)
                + text(timer, R.id.mins) + ":" + text(timer, R.id.secs_dec) + text(timer, R.id.secs);
    }

    /** The views lie left to right, each inside the frame that holds them. */
    private static void assertInOrderWithinTheirFrame(View root, int... ids) {
        // The frame is the parent of the first id's view.
        View frame = (View) root.findViewById(ids[0]).getParent();
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        // Starting one pixel left lets the first view sit on the frame's left edge. Each later
        // view must start strictly right of the one before, and every view must end inside the
        // frame.
        int left = at[0] - 1;
        int right = at[0] + frame.getWidth();
        for (int id : ids) {
            View digit = root.findViewById(id);
            digit.getLocationInWindow(at);
            assertTrue(digit + " at " + at[0], at[0] > left && at[0] + digit.getWidth() <= right);
            left = at[0];
        }
    }

    private static String elapsed(View stopwatch) {
        // Reads the stopwatch as minutes, seconds and hundredths, each as two digits.
        return text(stopwatch, R.id.chronometer_mins_dec) + text(stopwatch, R.id.chronometer_mins) + ":"
                + text(stopwatch, R.id.chronometer_secs_dec) + text(stopwatch, R.id.chronometer_secs) + ":"
                + text(stopwatch, R.id.chronometer_csecs_dec) + text(stopwatch, R.id.chronometer_csecs);
    }

    /** The first column of the view where its drawing is opaque. */
    private static int leftmostInk(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Scans column by column and returns the first column with a pixel more than half opaque,
        // or -1 for a blank view.
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (Color.alpha(drawn.getPixel(x, y)) > 0x80) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** The time shown is that zone's time of a moment between then and now. */
    private static void assertShowsTimeSince(long then, Clock clock, TimeZone zone) {
        // Puts the shown hours, minutes and seconds on today's date in that zone, at millisecond
        // 999. It passes when that second's last millisecond is at or after then and its first is
        // at or before now. With then at 10:00:00.500, a shown 10:00:00 passes.
        Calendar shown = Calendar.getInstance(zone);
        shown.set(Calendar.HOUR_OF_DAY, clock.getTime().hours);
        shown.set(Calendar.MINUTE, clock.getTime().minutes);
        shown.set(Calendar.SECOND, clock.getTime().seconds);
        shown.set(Calendar.MILLISECOND, 999);
        assertTrue(shown.getTime().toString(), shown.getTimeInMillis() >= then
                && shown.getTimeInMillis() - 999 <= System.currentTimeMillis());
    }

    /** Where a time stands on the 12-hour dial, in degrees clockwise from 12. */
    private static float dialAngle(long time) {
        // The fraction of the 12-hour circle, times 360.
        return Drawing.getCircleFractionFromMillis(TimeZone.getDefault(), time) * 360f;
    }

    /** The screen's pixel on the complications' ring (outside the hands' reach) at that angle. */
    private int ring(float degreesFrom12) {
        // Redraws the window first so the sample reflects the latest state.
        mActivity.getWindow().getDecorView().draw(new Canvas(mScreen));
        double radians = Math.toRadians(degreesFrom12);
        // The point 150 px from (160,160) at that angle; 90 degrees is (310,160).
        return mScreen.getPixel((int) (160 + 150 * Math.sin(radians)), (int) (160 - 150 * Math.cos(radians)));
    }

    /** The view's own pixel on the ring at that angle, before its rotation. */
    private static int unturned(View view, float degreesFrom12) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn into its own bitmap, so the view's rotation is not applied and the angle is in the
        // view's own frame.
        view.draw(new Canvas(drawn));
        double radians = Math.toRadians(degreesFrom12);
        return drawn.getPixel((int) (160 + 150 * Math.sin(radians)), (int) (160 - 150 * Math.cos(radians)));
    }

    private static Bitmap icon(View weather, int id) {
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) weather.findViewById(id))
                .getDrawable()).getBitmap();
    }

    private Bitmap image(String name) {
        // Loads the named image through the activity, the same way the pages get theirs.
        return mActivity.requestImages(new String[]{name}).valueAt(0).asBitmap();
    }

    private ShadowAlarmManager.ScheduledAlarm alarmOf(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            // Matches on the end of the saved intent's action, so only the distinctive suffix has
            // to be given.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                return alarm;
            }
        }
        return null;
    }

    /** The Later stream's item of that category: its overview, top and bottom, or null. */
    private String laterStreamText(String category) {
        try (Cursor item = mResolver.query(Notifications.CONTENT_URI, new String[]{Notifications.COLUMN_NAME_OVERVIEW_TOP_TEXT,
                Notifications.COLUMN_NAME_OVERVIEW_BOTTOM_TEXT}, Notifications.COLUMN_NAME_STREAM + "=? AND "
                + Notifications.COLUMN_NAME_FUNCTIONALITY + "=?", new String[]{"LATER", category}, null)) {
            // The first matching row's top and bottom texts, joined by a space.
            return item.moveToFirst() ? item.getString(0) + " " + item.getString(1) : null;
        }
    }
}
