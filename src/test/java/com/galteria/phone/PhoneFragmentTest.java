/*
 * Drives the phone page of a paired activity through a whole call under Robolectric, checking both
 * what it shows and the phone actions it queues. The first test feeds call states the way the
 * companion side does, a row in the PhoneCallStatus table followed by a "phone_calls" broadcast,
 * and then taps fixed screen points. The second reaches the same page through a hands-free
 * device's event handler. Each touch and each state change is followed by idle, so main-looper
 * work runs before anything is asserted.
 */
package com.galteria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.broadcom.bt.hfdevice.BluetoothHfDevice;
import com.galteria.StandIns;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.fragmentutils.StreamViewPager;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneFragmentTest {

    @Test
    public void incomingCallShowsThePhonePageWhichAnswersDeclinesAndEnds() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ControlHubPager hub = (ControlHubPager) activity.findViewById(R.id.control_hub);
        ContentResolver resolver = activity.getContentResolver();

        // The phone rings: the companion app stores the call, then broadcasts its state.
        ContentValues call = new ContentValues();
        // The same ContentValues object is updated in place for the later states, so the phone
        // number stays in the row while only call_state changes.
        call.put("call_state", 4);
        call.put("phone_number", "+1 555 0100");
        resolver.insert(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), call);
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 4));
        idle();
        assertTrue(hub.isAppCurrent(R.id.page_phone_id));
        assertEquals("+1 555 0100", text(activity, R.id.caller_name));
        assertEquals("INCOMING", text(activity, R.id.call_detail));
        assertEquals("ANSWER", text(activity, R.id.action_button));

        tap(activity, 160, 250); // the answer button
        // StandIns.phoneRequests returns the whole history in order, which is why each later check
        // lists every earlier action too.
        assertEquals(List.of(PhoneCallAction.Action.ANSWER), StandIns.phoneRequests());

        // The right side declines: it shows the decline page, whose tap sends the hang-up.
        StreamViewPager pager = (StreamViewPager) activity.findViewById(R.id.page_phone_id);
        // x = 310 is near the right edge of the face, and the tap moves the pager from item 1 to
        // item 2; the centre tap on that page both queues HANG_UP and returns to item 1.
        tap(activity, 310, 160);
        assertEquals(2, pager.getCurrentItem());
        tap(activity, 160, 160);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of(PhoneCallAction.Action.ANSWER, PhoneCallAction.Action.HANG_UP), StandIns.phoneRequests());

        // In the call the button ends it; when the phone is idle again the clock comes back.
        call.put("call_state", 0);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), call, null, null);
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 0));
        idle();
        assertEquals("IN CALL", text(activity, R.id.call_detail));
        assertEquals("END", text(activity, R.id.action_button));
        tap(activity, 160, 250);
        assertEquals(List.of(PhoneCallAction.Action.ANSWER, PhoneCallAction.Action.HANG_UP,
                PhoneCallAction.Action.HANG_UP), StandIns.phoneRequests());
        call.put("call_state", 6);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), call, null, null);
        activity.sendBroadcast(new Intent("phone_calls").putExtra("phone_call_state", 6));
        idle();
        assertTrue(hub.isAppCurrent(R.id.page_clock_id));
    }

    @Test
    public void handsFreeDeviceCallEventsReachThePhonePage() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        // A one-element array lets the anonymous subclass hand the registered handler back, since
        // a captured local must be effectively final; handler[0] stays null unless the activity
        // registers one.
        final BluetoothHfDevice.EventHandler[] handler = new BluetoothHfDevice.EventHandler[1];

        activity.onServiceConnected(BluetoothProfile.HEADSET, new BluetoothHfDevice() {
            @Override
            public boolean registerEventHandler(EventHandler eventHandler) {
                handler[0] = eventHandler;
                return true;
            }
        });
        handler[0].onCallStateChanged(4);
        idle();
        assertTrue(((ControlHubPager) activity.findViewById(R.id.control_hub)).isAppCurrent(R.id.page_phone_id));
    }

    private static String text(ViewPagerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(ViewPagerActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event keeps the down time and is stamped 50 ms later, so the pair reads as a
        // short tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that falls due within two seconds of simulated time, which
        // is long enough for posted UI updates and short delays to run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

}
