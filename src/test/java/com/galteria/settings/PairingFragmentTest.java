/*
 * Walks the pairing screen through its scenes under Robolectric. The test writes status rows to
 * the PairingProgress table, presses the middle of the face for a given time, and advances the
 * main looper on simulated time. progress sets what the screen is told and press stands for the
 * user. StandIns.requests records the watch settings actions that each press or timeout queues.
 * Both helpers idle afterwards, so screen changes land before the next assertion.
 */
package com.galteria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PairingFragmentTest {

    private static final Uri PROGRESS = DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME);

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** A finger on the middle of the face, held for the given time. */
    private static void press(Activity activity, long millis) {
        // The up event keeps the down time but reads the clock after idle, so the gesture lasts
        // millis of simulated time. Below, a 2000 ms hold queues an action, while a 50 ms hold
        // moves to the next scene.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle(millis);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 160, 0));
        idle(1000);
    }

    private static void progress(Activity activity, int status, String extra) {
        ContentValues values = new ContentValues();
        values.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, status);
        values.put(PairingProgress.COLUMN_NAME_PAIRING_EXTRA, extra);
        // update returns the number of rows changed; 0 means there is no status row yet, so one is
        // inserted instead.
        if (activity.getContentResolver().update(PROGRESS, values, null, null) == 0) {
            activity.getContentResolver().insert(PROGRESS, values);
        }
        idle(1000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(com.galteria.experiments.R.id.full_screen).findViewById(id))
                .getText().toString();
    }

    @Test
    public void scenesFollowTheProgressTheButtonAndALongPress() throws Exception {
        StandIns.register();
        // Set before the activity starts, because this name is expected later as the screen's
        // text.
        BluetoothAdapter.getDefaultAdapter().setName("Olio 0001");
        ViewPagerActivity activity = StandIns.startHome();
        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));
        assertEquals("NEXT", text(activity, R.id.button));

        // Charging does not cover pairing.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle(1000);
        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));

        // A long press on the first scene queues TURN_OFF_DEVICE, and a short press moves on to
        // the scene showing the adapter name, where a long press queues RESET_BLUETOOTH instead.
        press(activity, 2000);
        assertEquals(Arrays.asList("WatchSettingsAction{TURN_OFF_DEVICE}"), StandIns.requests());
        press(activity, 50);
        assertEquals("Olio 0001", text(activity, R.id.text));
        press(activity, 2000);
        assertEquals(Arrays.asList("WatchSettingsAction{TURN_OFF_DEVICE}", "WatchSettingsAction{RESET_BLUETOOTH}"),
                StandIns.requests());

        // Status 2 shows its extra, here a six-digit code, in place of the name; status 3 with no
        // extra shows the name again.
        progress(activity, 2, "482913");
        assertEquals("482913", text(activity, R.id.text));
        progress(activity, 3, null);
        assertEquals("Olio 0001", text(activity, R.id.text));
    }

    @Test
    public void pairedWithoutUnitDataShowsTheErrorAfter45sUntilTheUnitCloses() throws Exception {
        StandIns.register();
        ViewPagerActivity activity = StandIns.startHome();
        progress(activity, 5, null);
        // progress already idled 1 s, so 43 s more makes 44 s with no request. The next 2 s cross
        // 45 s, and POWER_CYCLE_BLUETOOTH is queued.
        idle(43000);
        assertEquals(Arrays.asList(), StandIns.requests());
        idle(2000);
        assertEquals(Arrays.asList("WatchSettingsAction{POWER_CYCLE_BLUETOOTH}"), StandIns.requests());
        assertEquals("RETRY", text(activity, R.id.button));
        press(activity, 50);
        // The press on RETRY queues RESET_BLUETOOTH as the second request, after the timeout's
        // power cycle.
        assertEquals("WatchSettingsAction{RESET_BLUETOOTH}", StandIns.requests().get(1));

        // Once the paired rows are inserted, the pairing screen stays current for at least another
        // second and is gone, neither requested nor current, after five more.
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        idle(1000);
        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));
        idle(5000);
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(PairingFragment.class));
    }
}
