package com.galteria.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galteria.StandIns;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.experiments.voice.VoiceFragment;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.server.request.RequestsContract.Requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    @Test
    public void longPressOpensTheVoiceScreenWhichFollowsTheCallStateAndCloses() throws Exception {
        StandIns.register();
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ViewPagerActivity activity = StandIns.startHome();
        ContentResolver resolver = activity.getContentResolver();

        longPress(activity);
        assertTrue(activity.getScreenManager().isCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START), phoneRequests(resolver));

        // The phone reports voice control requested, then listening.
        ContentValues values = new ContentValues();
        values.put("call_state", 16);
        resolver.insert(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values);
        idle(1);
        values.put("call_state", 17);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values, null, null);
        idle(1);
        VoiceFragment voice = (VoiceFragment) activity.getFragmentManager().findFragmentById(R.id.full_screen);
        assertEquals(1f, voice.getView().findViewById(R.id.ready_text).getAlpha(), 0f);

        // A tap cancels: the end request, and the screen closes.
        tap(activity);
        idle(2);
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END),
                phoneRequests(resolver));

        // Again with the phone back to idle: no listening within 10 s times out, with one end request.
        values.put("call_state", 6);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values, null, null);
        longPress(activity);
        assertTrue(activity.getScreenManager().isCurrent(VoiceFragment.class));
        idle(12);
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END,
                PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END),
                phoneRequests(resolver));
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    static void longPress(ViewPagerActivity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle(2);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 160, 0));
        idle(1);
    }

    static void tap(ViewPagerActivity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 160, 0));
    }

    static List<PhoneCallAction.Action> phoneRequests(ContentResolver resolver) {
        List<PhoneCallAction.Action> actions = new ArrayList<>();
        try (Cursor cursor = resolver.query(Requests.CONTENT_URI, null, "type = ?", new String[]{"PhoneCallAction"}, null)) {
            while (cursor.moveToNext()) {
                Message message = Message.decode(cursor.getBlob(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DATA)));
                actions.add(((PhoneCallAction) message.getPayload()).getAction());
            }
        }
        return actions;
    }
}
