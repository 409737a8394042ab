/*
 * Drives the navigation page of a paired launcher with turn-by-turn steps sent as phone messages.
 * Each step is enqueued on the request queue, and the test waits until the page reflects it before
 * checking the icon bitmap, the street text and the clock text. The second step must cross-fade,
 * and a step with no matching icon hides the icon. A delete returns the pager to the clock page,
 * so the steps rely on running in this order.
 */
package com.galteria.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.server.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    @Test
    public void navigationStepFromThePhoneShowsOnTheNavigationPageUntilDeleted() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);

        // A turn left (0x20 | 2) onto Main St.
        ImageView icon = (ImageView) activity.findViewById(R.id.direction_icon);
        TextView target = (TextView) activity.findViewById(R.id.direction_text);
        send(activity, Message.Action.CREATE_OR_UPDATE, new NavigationNotification(0x20, 2, "Main St"),
                () -> hub.isAppCurrent(R.id.page_navigation_id) && target.getText().toString().equals("Main St"));
        assertTrue(hub.isAppCurrent(R.id.page_navigation_id));
        // assertSame compares identities, so the page must show the very bitmap the activity's
        // image request returns for this asset name, not an equal copy.
        assertSame(asset(activity, "navigation_turn_left.png"), ((BitmapDrawable) icon.getDrawable()).getBitmap());
        assertEquals("Main St", ((TextView) activity.findViewById(R.id.direction_text)).getText().toString());
        // After the time tick broadcast, two seconds of looper time let the receiver run before
        // the clock text is read.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // The expected text is the current time as hh:mm a in US format, lower-cased, so 3:07 PM
        // becomes 03:07 pm.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.US).format(new Date()).toLowerCase(Locale.US),
                ((TextView) activity.findViewById(R.id.time_text)).getText().toString());

        // The next step cross-fades to its icon; an unknown one shows its text only.
        send(activity, Message.Action.CREATE_OR_UPDATE, new NavigationNotification(0x60, 3, "Exit 2"),
                () -> icon.getDrawable() instanceof TransitionDrawable);
        // Layer 1 of a TransitionDrawable is the layer faded in, so it must hold the new step's
        // icon.
        assertSame(asset(activity, "navigation_circle_right.png"),
                ((BitmapDrawable) ((TransitionDrawable) icon.getDrawable()).getDrawable(1)).getBitmap());
        send(activity, Message.Action.CREATE_OR_UPDATE, new NavigationNotification(240, 0, "Arrive at Home"),
                () -> icon.getVisibility() == android.view.View.GONE);
        assertEquals(android.view.View.GONE, icon.getVisibility());
        assertEquals("Arrive at Home", ((TextView) activity.findViewById(R.id.direction_text)).getText().toString());

        // Navigation ends: back to the clock.
        send(activity, Message.Action.DELETE, new NavigationNotification(240, 0, ""),
                () -> hub.isAppCurrent(R.id.page_clock_id));
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
    }

    /** Sends the step as the phone does; the store and the page's loader take it on other threads, so the main looper runs until the page shows it. */
    private static void send(ViewPagerActivity activity, Message.Action action, NavigationNotification step,
            BooleanSupplier shown) throws InterruptedException {
        RequestManager.enqueueRequest(activity, new MessageBuilder().setAction(action).setDestination("watch")
                .setPayload(step).build());
        // Once the condition holds, idling the main looper again runs callbacks still queued
        // before the caller asserts.
        StandIns.until(shown);
        idle();
    }

    private static android.graphics.Bitmap asset(ViewPagerActivity activity, String name) {
        // Looks the asset up by name through the activity's image request, which returns a map
        // keyed by the requested names.
        return activity.requestImages(new String[]{name}).get(name).asBitmap();
    }

    private static void idle() {
        // Advances the main looper's clock by two seconds, running every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }
}
