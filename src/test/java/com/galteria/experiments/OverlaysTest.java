/*
 * Robolectric tests that drive ViewPagerActivity through touch events, content-provider writes and
 * battery broadcasts, then check which full-screen overlay its ScreenManager makes current: the
 * voice screen, the charging screen, the temperature warning and the pairing screen. Each test
 * writes rows or sends intents, then advances the paused main looper with idle so that posted and
 * delayed work runs before it asserts. The static helpers build battery intents, send a long press
 * or a tap at the face centre (160, 160), render a view into a bitmap, and read one pixel of an
 * image asset to compare with the rendered ring.
 */
package com.galteria.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.charging.ChargingFragment;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.experiments.voice.VoiceFragment;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.settings.PairingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    @Test
    public void longPressOpensTheVoiceScreenWhichFollowsTheCallStateAndCloses() throws Exception {
        // StandIns.phoneRequests is compared as a whole list, so each later assertion repeats
        // every earlier action in order.
        ViewPagerActivity activity = StandIns.startPaired();
        ContentResolver resolver = activity.getContentResolver();

        // longPress keeps the finger down for two seconds of looper time before the up event, and
        // the assertions show that is enough to open VoiceFragment and record exactly one
        // VOICE_CONTROL_START.
        longPress(activity);
        assertTrue(activity.getScreenManager().isCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START), StandIns.phoneRequests());

        // The phone reports voice control requested, then listening.
        ContentValues values = new ContentValues();
        // The first state goes in with insert so that a PhoneCallStatus row exists; the later
        // states change it through update with a null selection.
        values.put("call_state", 16);
        resolver.insert(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values);
        // One second of looper time between the two writes lets the main thread handle the first
        // state before 17 replaces it.
        idle(1);
        values.put("call_state", 17);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values, null, null);
        // The overlay fragments sit in the R.id.full_screen container, so the voice fragment is
        // found by that id.
        VoiceFragment voice = (VoiceFragment) activity.getFragmentManager().findFragmentById(R.id.full_screen);
        View ready = voice.getView().findViewById(R.id.ready_text);
        // The fragment's loader reads the row on another thread: frames run until the ready text has faded in.
        StandIns.until(() -> ready.getAlpha() == 1f);
        // The zero tolerance means the fade must have reached exactly 1, not just be close to it.
        assertEquals(1f, ready.getAlpha(), 0f);

        // A tap cancels: the end request, and the screen closes.
        tap(activity);
        // tap sends its down and up events 50 ms apart without idling, so these two seconds are
        // what let the cancel request and the close run.
        idle(2);
        // isRequestedOrCurrent is used instead of isCurrent, so a pending request to show the
        // voice screen would also fail this check.
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END),
                StandIns.phoneRequests());

        // Again with the phone back to idle: no listening within 10 s times out, with one end request.
        values.put("call_state", 6);
        resolver.update(DatabaseRecordMixins.baseUriForTable(PhoneCallStatus.staticFactory()), values, null, null);
        longPress(activity);
        assertTrue(activity.getScreenManager().isCurrent(VoiceFragment.class));
        // Twelve seconds runs past the 10 s limit from the comment above with some margin, and the
        // expected list gains only one END even though no listening state ever arrives.
        idle(12);
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(VoiceFragment.class));
        assertEquals(List.of(PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END,
                PhoneCallAction.Action.VOICE_CONTROL_START, PhoneCallAction.Action.VOICE_CONTROL_END),
                StandIns.phoneRequests());
    }

    @Test
    public void chargingScreenShowsTheLevelAndTransfersUntilUnplugged() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ContentResolver resolver = activity.getContentResolver();
        // A file transfer already runs when the watch is put on its charger.
        ContentValues transfer = new ContentValues();
        transfer.put("status", 1);
        // The row is inserted before the battery broadcast, so the download icon seen at the first
        // check comes from a transfer that was already running.
        resolver.insert(DatabaseRecordMixins.baseUriForTable(FileTransfer.TABLE_NAME), transfer);

        // With the scale at 100, level 45 gives "45%", and 300 tenths is 30.0 °C, below the
        // warning limit.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 45, 300));
        idle(2);
        assertTrue(activity.getScreenManager().isCurrent(ChargingFragment.class));
        View screen = activity.getFragmentManager().findFragmentById(R.id.full_screen).getView();
        TextView percent = (TextView) screen.findViewById(R.id.charging_percent);
        TextView status = (TextView) screen.findViewById(R.id.charging_status);
        assertEquals("45%", percent.getText().toString());
        assertEquals("CHARGING", status.getText().toString());
        assertEquals(activity.getColor(R.color.green), percent.getCurrentTextColor());
        // While the transfer runs, the download icon is shown and the percent text is INVISIBLE,
        // though it still holds its text and colour; once the transfer row is deleted below, it
        // becomes VISIBLE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_icon_imageview).getVisibility());
        assertEquals(View.INVISIBLE, percent.getVisibility());
        // The ring: 45% from the top, clockwise, so its right side is filled and its left side not.
        Bitmap ring = draw(screen.findViewById(R.id.charging_wedge_view));
        // Each expected colour is read at the same coordinate from the full or the empty asset; x
        // 310 lies right of the 160 centre and x 10 lies left of it.
        assertEquals(pixel(activity, "charging_filling.png", 310, 160), ring.getPixel(310, 160));
        assertEquals(pixel(activity, "charging_empty.png", 10, 160), ring.getPixel(10, 160));

        // Deleting the transfer rows and reporting FULL at level 100 switches the status to
        // CHARGED, the colour to gold, and shows the percent.
        resolver.delete(DatabaseRecordMixins.baseUriForTable(FileTransfer.TABLE_NAME), null, null);
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100, 300));
        idle(2);
        assertEquals(View.VISIBLE, percent.getVisibility());
        assertEquals("100%", percent.getText().toString());
        assertEquals("CHARGED", status.getText().toString());
        assertEquals(activity.getColor(R.color.gold), percent.getCurrentTextColor());

        // DISCHARGING ends the charging screen even at 100%, and no request for it is left pending
        // either.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100, 300));
        idle(2);
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(ChargingFragment.class));
    }

    @Test
    public void overTemperatureWarningShowsAboveSixtyDegrees() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();

        // 610 tenths is 61.0 °C, above sixty, so the warning becomes current although the status
        // is CHARGING.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 610));
        idle(2);
        assertTrue(activity.getScreenManager().isCurrent(TemperatureWarningFragment.class));
        ImageView icon = (ImageView) activity.findViewById(R.id.full_screen).findViewById(R.id.icon);
        assertNotNull(icon.getDrawable());

        // Cooled down to 60 °C while still charging: the charging screen takes its place.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 600));
        idle(2);
        assertTrue(activity.getScreenManager().isCurrent(ChargingFragment.class));
    }

    @Test
    public void pairingScreenComesBackWithItsSceneAfterTheTemperatureWarning() throws Exception {
        // The pairing-progress row with status 1 and the adapter name are set before startHome, so
        // the activity finds them when it starts.
        StandIns.register();
        ContentValues searching = new ContentValues();
        searching.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME), searching);
        BluetoothAdapter.getDefaultAdapter().setName("Watch 0001");
        ViewPagerActivity activity = StandIns.startHome();

        // 645 tenths is 64.5 °C; the warning shows while discharging too, so charging is not
        // needed for it.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 645));
        idle(2);
        assertTrue(activity.getScreenManager().isCurrent(TemperatureWarningFragment.class));
        // 330 tenths is 33.0 °C, below the limit, so the warning leaves and the pairing screen
        // returns, rebuilt with the adapter name.
        activity.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 330));
        idle(2);
        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));
        TextView name = (TextView) activity.findViewById(R.id.full_screen).findViewById(R.id.text);
        assertEquals("Watch 0001", name.getText().toString());
    }

    /**
     * The scale is fixed at 100, so the level reads directly as a percentage, and the temperature
     * extra is in tenths of a degree Celsius, as BatteryManager reports it, so 600 means 60.0 °C.
     */
    static Intent battery(int status, int level, int tenthsOfDegree) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree);
    }

    /**
     * The bitmap is the size of the view and the view paints itself into it through a Canvas, so
     * its pixels can be read at view coordinates.
     */
    static Bitmap draw(View view) throws Exception {
        StandIns.queued(); // the ring is drawn on AsyncTask's serial executor
        idle(1);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Loads the named asset through the activity's requestImages and reads one pixel, so the
     * expected colours follow the asset files rather than fixed values.
     */
    static int pixel(ViewPagerActivity activity, String asset, int x, int y) {
        return activity.requestImages(new String[]{asset}).get(asset).asBitmap().getPixel(x, y);
    }

    /**
     * Robolectric's paused main looper runs only when told to; idleFor moves its clock forward and
     * runs every task that falls due in that span, delayed ones included.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Down and up share one down time, with two seconds of looper time between them, so delayed
     * long-press callbacks fire while the finger is still down; the final second lets the result
     * settle.
     */
    static void longPress(ViewPagerActivity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        idle(2);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 160, 0));
        idle(1);
    }

    /**
     * Up is stamped 50 ms after down and nothing idles in between, so no long-press delay can
     * pass; callers must idle afterwards to see the result.
     */
    static void tap(ViewPagerActivity activity) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 160, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 160, 160, 0));
    }

}
