package com.galteria.experiments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galteria.StandIns;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.data.object.unit.ui.services.SortedServiceCategories;
import com.galteria.experiments.R;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.olios.model.record.DataRecords;
import com.galteria.server.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlHubPagerTest {

    /** A finger on the 320×320 face, from one y to another, in ten steps. */
    static void drag(Activity activity, float fromY, float toY, boolean release) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        float y = fromY;
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            y = fromY + (toY - fromY) * i / 10;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        if (release) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void dragsFromTheBandsMoveBetweenActivePagesWithArrowsTitleAndEnterExit() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);
        // The hub's own title (the clock page has a "title" too).
        TextView title = null;
        for (int i = 0; i < hub.getChildCount(); i++) {
            if (hub.getChildAt(i).getId() == R.id.title) {
                title = (TextView) hub.getChildAt(i);
            }
        }

        // Up from the bottom band: halfway the curtain names the next active page (music; phone
        // and navigation are not active), and on release music is entered.
        drag(activity, 305, 150, false);
        assertEquals("MUSIC", title.getText().toString());
        assertTrue(title.getAlpha() > 0);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 150, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
        assertEquals(1f, activity.findViewById(R.id.up_arrow).getAlpha(), 0f);
        assertEquals(0f, activity.findViewById(R.id.down_arrow).getAlpha(), 0f);
        assertTrue(StandIns.requests().contains("MediaAction{CONNECT}"));

        // A drag in the middle of the face moves nothing; down from the top band goes back.
        drag(activity, 150, 300, true);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
        drag(activity, 15, 200, true);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
        assertTrue(StandIns.requests().contains("MediaAction{DISCONNECT}"));
        drag(activity, 15, 200, true);
        assertTrue(hub.isAppCurrent(R.id.page_settings_id));
        assertEquals(0f, activity.findViewById(R.id.up_arrow).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.down_arrow).getAlpha(), 0f);
        // The first page has no previous one.
        drag(activity, 15, 200, true);
        assertTrue(hub.isAppCurrent(R.id.page_settings_id));
    }

    /** The phone's service categories, all of stream 2, in its order, as the user set them. */
    private static void saveCategories(Activity activity, boolean calls, boolean navigation, boolean music) {
        List<Map<String, Object>> categories = new ArrayList<>();
        String[] ids = {"current_calls", "navigation", "music"};
        boolean[] enabled = {calls, navigation, music};
        for (int i = 0; i < ids.length; i++) {
            Map<String, Object> category = new HashMap<>();
            category.put("categoryId", ids[i]);
            category.put("serviceStream", 2);
            category.put("enabled", enabled[i]);
            categories.add(category);
        }
        DataRecords.saveUserRecord(activity.getContentResolver(), SortedServiceCategories.TYPE_NAME,
                Collections.singletonMap("sortedCategories", categories));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void phoneCategoriesSwitchThePhoneNavigationAndMusicPages() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);

        // Music off: the clock is the last page.
        saveCategories(activity, true, true, false);
        assertFalse(hub.isAppEnabled(R.id.page_music_id));
        drag(activity, 305, 150, true);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));

        // Calls on: a call brings the phone page; calls off take it away again.
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(hub.isAppCurrent(R.id.page_phone_id));
        saveCategories(activity, false, true, false);
        assertFalse(hub.isAppEnabled(R.id.page_phone_id));
        assertFalse(hub.isAppCurrent(R.id.page_phone_id));
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(hub.isAppCurrent(R.id.page_phone_id));

        // Music on again: it is the page after the clock once more.
        saveCategories(activity, false, true, true);
        drag(activity, 305, 150, true);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
        drag(activity, 305, 150, true);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
    }

    @Test
    public void aPageGoingInactiveUnderTheWearerLeavesTheHubOnAShownPage() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);

        // On music, after the navigation page, as navigation ends: music stays, the drag goes on.
        saveCategories(activity, true, true, true);
        navigation(activity, Message.Action.CREATE_OR_UPDATE);
        drag(activity, 305, 150, true);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
        navigation(activity, Message.Action.DELETE);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
        drag(activity, 15, 200, true);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));

        // A call ends on the phone page, the last one: back to the clock.
        saveCategories(activity, true, false, false);
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 6));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
    }

    @Test
    public void anAppWhoseCategoryIsOffIsNotMadeActiveOrInactive() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);

        // As called (the launcher's own callers ask isAppEnabled first): the pages stay as they are.
        saveCategories(activity, true, false, true);
        hub.setAppActive(R.id.page_navigation_id, true);
        hub.setAppActive(R.id.page_navigation_id, false);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
        drag(activity, 305, 150, true);
        assertTrue(hub.isAppCurrent(R.id.page_music_id));
    }

    /** A navigation step from the phone, as the companion app lands it in its store. */
    private static void navigation(Activity activity, Message.Action action) {
        RequestManager.enqueueRequest(activity, new MessageBuilder().setAction(action).setDestination("watch")
                .setPayload(new NavigationNotification(0x20, 2, "Main St")).build());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** The watch's screen goes off (the launcher is paused and stopped) and on again. */
    private static void screenOff(Activity activity, int seconds) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    @Config(instrumentedPackages = "com.galteria.experiments")
    public void screenOffOverTenSecondsGoesBackToTheClock() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);
        drag(activity, 15, 200, true);
        assertTrue(hub.isAppCurrent(R.id.page_settings_id));

        screenOff(activity, 5);
        assertTrue(hub.isAppCurrent(R.id.page_settings_id));
        screenOff(activity, 11);
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
    }
}
