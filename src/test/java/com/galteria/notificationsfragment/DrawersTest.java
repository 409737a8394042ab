/*
 * Exercises the Earlier (left) and Later (right) drawers of the home activity from end to end.
 * Stream items and complication data are mostly enqueued as phone messages before start() builds
 * the activity. Synthetic touches dispatched at the root view then open drawers, move rows under
 * the focus lens, open detail panes, page to actions and tap Dismiss all. Each step waits with
 * until, which draws frames into a 320 by 320 canvas until a view condition holds, because loading
 * and decoding run off the main thread. Sent actions are checked by counting their descriptions in
 * StandIns.requests().
 */
package com.galteria.notificationsfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galteria.StandIns;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.NotificationFilters.Category;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.communication.notifications.new_notifications.StreamItems;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.fragmentutils.EmbeddableDrawerLayout;
import com.galteria.listview.CalendarExtractor;
import com.galteria.listview.WeatherExtractor;
import com.galteria.looks.LooksContract;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.CalendarEvent;
import com.galteria.phone_state.Weather;
import com.galteria.phone_state.WeatherBuilder;
import com.galteria.phone_state.WeatherComplicationDataBuilder;
import com.galteria.server.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Earlier and Later drawers of the started launcher, fed through the request queue. */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest {

    /**
     * One hour in milliseconds (3,600,000), used for item ages and event times.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    /**
     * Set by start(); every helper that reads views goes through it, so start() must run before
     * any swipe, tap, frames or until call.
     */
    private ViewPagerActivity mHome;
    private EmbeddableDrawerLayout mDrawers;
    /**
     * Target that frames() draws into; the gestures use coordinates within this size, such as x of
     * 2 and 318 near the left and right rims.
     */
    private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same rows file before it sends or
        // starts anything.
        StandIns.register();
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
    }

    @Test
    public void edgeSwipesOpenEachSideOnItsOwnItemsAndClosingResetsIt() throws Exception {
        // One Earlier item and two Later ones; l1 shares e1's email category but must stay out of
        // the left drawer.
        send(item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 2, false));
        send(item("l1", Category.EMAIL, StreamItem.StreamType.LATER, "Mail later", "Tomorrow", 0, false));
        send(item("l2", Category.CALENDAR, StreamItem.StreamType.LATER, "Meeting", "10:00", 0, false));
        start();

        // Starts at x 2, on the left rim, and moves right with no rest, so it flings the left
        // drawer open.
        swipe(2, 160, 200, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && texts(list(Gravity.LEFT)).contains("Mail from Ann"));
        // While one drawer is open the other is locked closed; closing unlocks it again, as
        // checked further down.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawers.getDrawerLockMode(Gravity.RIGHT));
        // The header, then the row: title, subtitle, age; the Later item of its category stays out.
        assertEquals(Arrays.asList("Earlier", "Mail from Ann", "Lunch?", "2h", "DISMISS ALL"), texts(list(Gravity.LEFT)));
        // Child 1 is the first item row, after the header at child 0; its icon must have loaded.
        assertNotNull(((ImageView) list(Gravity.LEFT).getChildAt(1).findViewById(R.id.icon)).getDrawable());

        // A new item reaches the open list; newest first.
        send(item("e2", Category.SOCIAL, StreamItem.StreamType.EARLIER, "Ann posted", "A photo", 1, false));
        // e2 is one hour old and e1 two, so the newer e2 must come first.
        until(() -> texts(list(Gravity.LEFT)).contains("Ann posted"));
        assertEquals(Arrays.asList("Ann posted", "Mail from Ann"), titles(list(Gravity.LEFT)));

        // A drag that stops past half a row: the next row snaps to the centre; a tap opens it.
        drag(160, 200, 160, 150);
        // centred only matches a row within 8 px of the lens top, so this waits for the snap to
        // settle.
        until(() -> centred(list(Gravity.LEFT)).equals("Mail from Ann"));
        tap(160, 150);
        until(() -> texts(detail(Gravity.LEFT)).contains("Detail of Mail from Ann"));

        // Closing (a swipe in from the right rim) resets the locks and the detail pane.
        swipe(318, 160, 120, 160);
        // The same right-rim swipe closes the open left drawer here and, with no drawer open,
        // opens the right one below.
        until(() -> !mDrawers.isDrawerVisible(Gravity.LEFT) && detail(Gravity.LEFT).getVisibility() == View.GONE);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, mDrawers.getDrawerLockMode(Gravity.RIGHT));

        swipe(318, 160, 120, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.RIGHT));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawers.getDrawerLockMode(Gravity.LEFT));
        // The Later drawer's order is not asserted, so the titles are sorted before comparing.
        List<String> later = titles(list(Gravity.RIGHT));
        Collections.sort(later);
        assertEquals(Arrays.asList("Mail later", "Meeting"), later);
    }

    @Test
    public void tapsOpenTheDetailAndSendTheCentredAction() throws Exception {
        CalendarComplicationData calendar = new CalendarComplicationData();
        // One event starting in one hour with its description; the calendar card sent next lists
        // it in its detail.
        calendar.addCalendarEvent(new CalendarEvent(new Date(now() + HOUR), new Date(now() + 2 * HOUR), "Dentist", "Bring the card"));
        send(calendar);
        // The card uses the extractor's fixed notification id and is dismissable, like News; Mail
        // from Ann is not.
        send(item(CalendarExtractor.CALENDAR_CARD_NOTIFICATION_ID, Category.CALENDAR,
                StreamItem.StreamType.EARLIER, "Calendar", "1 event", 3, true));
        send(item("e2", Category.NEWS, StreamItem.StreamType.EARLIER, "News", "Rain", 2, true));
        send(item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 1, false));
        start();
        swipe(2, 160, 200, 160);
        // Ages of 1, 2 and 3 hours put Mail from Ann first and centred, then News, then Calendar.
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && titles(list(Gravity.LEFT)).size() == 3);

        // The centred row: a tap opens its text, another closes it.
        tap(160, 150);
        until(() -> texts(detail(Gravity.LEFT)).contains("1h"));
        // The detail lists the title, the age as 1h and the detail text, in that order.
        assertEquals(Arrays.asList("Mail from Ann", "1h", "Detail of Mail from Ann"), texts(detail(Gravity.LEFT)));
        tap(160, 150);
        until(() -> detail(Gravity.LEFT).getVisibility() == View.GONE);

        // Its actions are one page to the left; a tap sends the centred one and hides the item.
        swipe(100, 160, 250, 160);
        // Moving right from x 100 to 250 pages to the action page at index 0; the overview is page
        // 1.
        until(() -> pager(Gravity.LEFT).getCurrentItem() == 0);
        // A mode change re-themes the action buttons.
        switchModeAndAwaitNewActionButtons();
        // The mode change happens while the action page shows, since the helper waits on that
        // page's button. The tap then sends the item's one ANSWER action and hides Mail from Ann,
        // leaving News and Calendar on page 1.
        tap(160, 160);
        until(() -> titles(list(Gravity.LEFT)).equals(Arrays.asList("News", "Calendar")));
        assertEquals(1, pager(Gravity.LEFT).getCurrentItem());
        assertEquals(1, Collections.frequency(StandIns.requests(), "PhoneCallAction{ANSWER}"));

        // The calendar card, one row down: its upcoming events with their descriptions.
        drag(160, 220, 160, 148);
        // Moving up 72 px, from y 220 to 148, brings Calendar, the next row, under the lens.
        until(() -> centred(list(Gravity.LEFT)).equals("Calendar"));
        tap(160, 150);
        until(() -> texts(detail(Gravity.LEFT)).contains("Bring the card"));
        assertEquals("Dentist", texts(detail(Gravity.LEFT)).get(0));
        tap(160, 150);
        until(() -> detail(Gravity.LEFT).getVisibility() == View.GONE);

        // Dismiss all, at the end of the list: a dismiss message per item, and none is left.
        drag(60, 250, 60, 60);
        // A long upward drag reaches the end of the list; a second of frames lets it settle before
        // the button is located.
        frames(1000);
        View button = list(Gravity.LEFT).findViewById(R.id.button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Taps the button's centre, taken from its position in the window and half its size.
        tap(at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        until(() -> texts(list(Gravity.LEFT)).contains("No notifications"));
        // Only News and Calendar were built dismissable, so exactly two HANG_UP dismiss messages
        // go out.
        assertEquals(2, Collections.frequency(StandIns.requests(), "PhoneCallAction{HANG_UP}"));
    }

    @Test
    public void anActionTappedAsTheLauncherGoesIsStillSent() throws Exception {
        send(item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 1, false));
        start();
        swipe(2, 160, 200, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && titles(list(Gravity.LEFT)).size() == 1);
        swipe(100, 160, 250, 160);
        until(() -> pager(Gravity.LEFT).getCurrentItem() == 0);
        tap(160, 160);
        // Gone within the send's animation delay.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The activity is paused, stopped and destroyed right after the tap, before the frames
        // that would finish the send's animation.
        instrumentation.callActivityOnPause(mHome);
        instrumentation.callActivityOnStop(mHome);
        instrumentation.callActivityOnDestroy(mHome);
        frames(1000);

        assertEquals(1, Collections.frequency(StandIns.requests(), "PhoneCallAction{ANSWER}"));
        // The hidden item is read back through the content resolver: e1's stored display type must
        // now be NONE.
        try (Cursor item = RuntimeEnvironment.getApplication().getContentResolver().query(Notifications.CONTENT_URI,
                new String[]{Notifications.COLUMN_NAME_DISPLAY_TYPE}, Notifications.COLUMN_NAME_NOTIFICATION_ID + "=?",
                new String[]{"e1"}, null)) {
            assertTrue(item.moveToFirst());
            assertEquals(StreamItem.DisplayType.NONE.name(), item.getString(0));
        }
    }

    @Test
    public void dismissAllIsTheButtonsTapAlone() throws Exception {
        // Three dismissable items and one that is not; ages of 1 to 4 hours order them Mail from
        // Ann, Mail from Bob, Ann posted, News.
        send(item("e4", Category.NEWS, StreamItem.StreamType.EARLIER, "News", "Rain", 4, true));
        send(item("e3", Category.SOCIAL, StreamItem.StreamType.EARLIER, "Ann posted", "A photo", 3, true));
        send(item("e2", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Bob", "Hi", 2, true));
        send(item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 1, false));
        start();
        swipe(2, 160, 200, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && titles(list(Gravity.LEFT)).contains("Mail from Ann"));
        // Row by row to the last item, centred with DISMISS ALL below it.
        for (String title : Arrays.asList("Mail from Bob", "Ann posted", "News")) {
            // Each 72 px drag moves one row, so after three drags News, the last row, is centred
            // with the button below it.
            drag(160, 220, 160, 148);
            until(() -> centred(list(Gravity.LEFT)).equals(title));
        }
        View button = list(Gravity.LEFT).findViewById(R.id.button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        tap(at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        until(() -> titles(list(Gravity.LEFT)).equals(Collections.singletonList("Mail from Ann")));
        // Three dismissable items give three HANG_UP messages; Mail from Ann, which is not
        // dismissable, stays.
        assertEquals(3, Collections.frequency(StandIns.requests(), "PhoneCallAction{HANG_UP}"));
        // The centred item, just dismissed, does not open.
        assertEquals(View.GONE, detail(Gravity.LEFT).getVisibility());
    }

    @Test
    public void theCentredActionShowsLitAfterAModeChange() throws Exception {
        StreamItem item = item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 1, false);
        // Adds a second action, a HANG_UP titled Decline, after the default ANSWER action.
        item.getActions().add(new MessageBuilder().setDestination("phone")
                .setPayload(new PhoneCallAction("phone", "Decline", PhoneCallAction.Action.HANG_UP)).build());
        send(item);
        start();
        swipe(2, 160, 200, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && titles(list(Gravity.LEFT)).size() == 1);
        swipe(100, 160, 250, 160);
        until(() -> pager(Gravity.LEFT).getCurrentItem() == 0);
        switchModeAndAwaitNewActionButtons();
        frames(100);
        // The centred button's background must be fully opaque, within 0.01, after 100 ms of
        // frames following the mode change.
        assertEquals(1f, drawer(Gravity.LEFT).findViewById(com.galteria.fragmentutils.R.id.button_background).getAlpha(), 0.01f);
    }

    @Test
    public void anUntitledActionGivesNoActionPage() throws Exception {
        StreamItem item = item("e1", Category.EMAIL, StreamItem.StreamType.EARLIER, "Mail from Ann", "Lunch?", 1, false);
        // Replaces the only action with one whose title is empty.
        item.getActions().set(0, new MessageBuilder().setDestination("phone")
                .setPayload(new PhoneCallAction("phone", "", PhoneCallAction.Action.ANSWER)).build());
        send(item);
        start();
        swipe(2, 160, 200, 160);
        until(() -> mDrawers.isDrawerOpen(Gravity.LEFT) && titles(list(Gravity.LEFT)).size() == 1);
        swipe(100, 160, 250, 160);
        frames(1000);
        // The swipe that reaches page 0 in other tests leaves this pager on page 1, and the
        // no-actions text shows instead.
        assertEquals(1, pager(Gravity.LEFT).getCurrentItem());
        assertEquals(View.VISIBLE, drawer(Gravity.LEFT).findViewById(com.galteria.fragmentutils.R.id.no_actions_text).getVisibility());
    }

    @Test
    public void urgentBroadcastOpensItsDrawerOnTheDetail() throws Exception {
        HashMap<Long, Weather> forecast = new HashMap<>();
        // One forecast entry an hour from now: rain at 50 degrees, with an empty city name.
        forecast.put(now() + HOUR, new WeatherBuilder().setCityName("").setWeatherState("Rain")
                .setWeatherIcon("rain").setTemperature(50).build());
        send(new WeatherComplicationDataBuilder().setCityName("").setWeatherStateForecast(forecast).build());
        StreamItem card = item(WeatherExtractor.WEATHER_CARD_NOTIFICATION_ID, Category.WEATHER,
                StreamItem.StreamType.LATER, "Weather", "Rain later", 0, false);
        send(card);
        start();

        mHome.sendBroadcast(new Intent("OPEN_LATER_DRAWER").putExtra("urgency", false).putExtra("notification", card));
        // The card is not urgent, so after a second of frames the Later drawer must still be
        // hidden.
        frames(1000);
        assertFalse(mDrawers.isDrawerVisible(Gravity.RIGHT));

        mHome.sendBroadcast(new Intent("OPEN_LATER_DRAWER").putExtra("urgency", true).putExtra("notification", card));
        // Marked urgent, the same card opens the right drawer straight on its detail, which shows
        // the forecast.
        until(() -> mDrawers.isDrawerOpen(Gravity.RIGHT) && texts(detail(Gravity.RIGHT)).contains("Rain"));
        assertTrue(texts(detail(Gravity.RIGHT)).contains("50\u2109"));
    }

    @Test
    public void theStreamsEndTheirBackgroundThreadsWithTheActivity() throws Exception {
        List<Thread> before = streamThreads();
        start();
        List<Thread> threads = streamThreads();
        // Threads already alive before start() are removed, so only the ones this activity created
        // are counted.
        threads.removeAll(before);
        assertEquals(2, threads.size());
        mHome.recreate(); // a configuration change
        frames(1000);
        // Each thread gets up to a second to end after the recreate tears down the old activity.
        for (Thread thread : threads) {
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }

    private static List<Thread> streamThreads() {
        List<Thread> threads = new ArrayList<>();
        // Matches threads by exact name in the JVM's live-thread map; a thread that has ended no
        // longer appears there.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("StreamFragmentBackgroundThread".equals(thread.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private void start() throws InterruptedException {
        mHome = StandIns.startHome();
        // The drawer layout is looked up once and cached with the activity that start() returns.
        mDrawers = (EmbeddableDrawerLayout) mHome.findViewById(com.galteria.experiments.R.id.drawer_layout);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A stream item from the phone, with one action, created hours ago; dismissable or not. */
    private static StreamItem item(String id, Category category, StreamItem.StreamType stream, String top,
                                   String bottom, int hoursAgo, boolean dismissable) {
        // Every item gets the same pattern of texts: the detail text is Detail of plus the title,
        // and its one ANSWER action is titled Call back plus the id.
        StreamItem item = new StreamItemBuilder().setNotificationId(id).setNotificationCategory(category)
                .setStreamType(stream).setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                .setUrgency(StreamItem.Urgency.NotUrgent).setOverviewTopText(top).setOverviewBottomText(bottom)
                .setDetailTitle(top).setDetailText("Detail of " + top)
                .addActionToActionList(new MessageBuilder().setDestination("phone")
                        .setPayload(new PhoneCallAction("phone", "Call back " + id, PhoneCallAction.Action.ANSWER)).build())
                .build();
        // A null dismiss message makes the item not dismissable, while a dismissable one carries a
        // HANG_UP message that tests count. hoursAgo times HOUR is long arithmetic, so 3 puts the
        // item 10,800,000 ms before now.
        return StreamItems.fromPhone(item, new Date(now() - hoursAgo * HOUR), !dismissable ? null : new MessageBuilder()
                .setDestination("phone").setPayload(new PhoneCallAction("phone", "Dismiss", PhoneCallAction.Action.HANG_UP)).build());
    }

    /** As the phone's link hands a payload to the watch. */
    private static void send(MessagePayload payload) {
        // Uses the application context, so payloads can be sent before any activity exists.
        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(),
                new MessageBuilder().setDestination("watch").setPayload(payload).build());
    }

    private View drawer(int gravity) {
        // Any gravity other than LEFT picks the right drawer.
        return mHome.findViewById(gravity == Gravity.LEFT ? com.galteria.experiments.R.id.left_drawer
                : com.galteria.experiments.R.id.right_drawer);
    }

    private ViewGroup list(int gravity) {
        return (ViewGroup) drawer(gravity).findViewById(R.id.list);
    }

    private View detail(int gravity) {
        return drawer(gravity).findViewById(R.id.detail_pane);
    }

    private android.support.v4.view.ViewPager pager(int gravity) {
        // Each drawer's pager has its own id, chosen by gravity.
        return (android.support.v4.view.ViewPager) drawer(gravity).findViewById(
                gravity == Gravity.LEFT ? R.id.earlier_view_pager : R.id.later_view_pager);
    }

    /** The image of the left action page's first button, in its state. */
    private Drawable actionButton() {
        // getCurrent gives the drawable for the view's present state;
        // switchModeAndAwaitNewActionButtons waits for this object to change.
        return drawer(Gravity.LEFT).findViewById(com.galteria.fragmentutils.R.id.button_background).getBackground().getCurrent();
    }

    /** The shown texts, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view stops the walk for its whole subtree, and empty TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first, in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The titles of the list's notification rows. */
    private static List<String> titles(ViewGroup list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only notification rows have a subtitle view, so the header and the Dismiss all row
            // are left out.
            if (row.findViewById(R.id.subtitle) != null) {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /** The title of the row centred behind the focus lens. */
    private String centred(ViewGroup list) {
        View lens = ((View) list.getParent()).findViewById(R.id.overview_focus_lens);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as centred when its top is within 8 px of the lens top, and the
            // subtitle check skips header and button rows. Returns an empty string while no row
            // matches, for example mid-scroll.
            if (Math.abs(row.getTop() - lens.getTop()) <= 8 && row.findViewById(R.id.subtitle) != null) {
                return ((TextView) row.findViewById(R.id.title)).getText().toString();
            }
        }
        return "";
    }

    /** A finger on the watch at (x, y) on the screen. */
    private void touch(long down, int action, float x, float y) {
        // Events go to the root view, so the full hierarchy, drawers included, decides who handles
        // them.
        mHome.findViewById(com.galteria.experiments.R.id.root_view).dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // 48 ms of frames run between down and up, and both events share the same down time.
        frames(48);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** A quick swipe: it flings. */
    private void swipe(float x0, float y0, float x1, float y1) {
        move(x0, y0, x1, y1, 0);
    }

    /** A drag that rests before the finger lifts: it does not fling. */
    private void drag(float x0, float y0, float x1, float y1) {
        move(x0, y0, x1, y1, 300);
    }

    private void move(float x0, float y0, float x1, float y1, long rest) {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten move events, one per 16 ms frame, step evenly from start to end: swipe(2, 160, 200,
        // 160) moves x by 19.8 each time and ends exactly on 200.
        for (int i = 1; i <= 10; i++) {
            frames(16);
            touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        // rest is 0 for a swipe, so the finger lifts while still moving; a drag waits 300 ms
        // first, so it does not fling.
        frames(rest);
        touch(down, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Switches the look's mode between day and night and waits for the action buttons it re-themes. */
    private void switchModeAndAwaitNewActionButtons() throws InterruptedException {
        final Drawable dayOrNight = actionButton();
        ContentValues mode = new ContentValues();
        // Flips whichever mode is current, so the helper works from either starting mode.
        mode.put(LooksContract.CurrentLook.COLUMN_NAME_MODE, "Day".equals(mHome.getMode()) ? "Night" : "Day");
        RuntimeEnvironment.getApplication().getContentResolver().update(LooksContract.CurrentLook.CONTENT_URI, mode, null, null);
        // Compares identity, not appearance: the wait ends once the button shows a different
        // drawable object.
        until(() -> actionButton() != dayOrNight);
    }

    /** Runs the main looper frame by frame, drawing the window as the screen would. */
    private void frames(long millis) {
        StandIns.frames(mHome, mCanvas, millis);
    }

    /** Runs frames until the condition holds; loads and decoding run on other threads. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, about 9.6 s of 32 ms frames plus 5 ms real sleeps, before the final
        // assert fails with timed out. The sleeps give the worker threads real time to run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            frames(32);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
