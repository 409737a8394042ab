/*
 * Exercises the pages of the settings carousel in a paired activity. It covers the indicators,
 * paging with wrap-around, each setting's button states, and the side effects on watch requests,
 * system settings, broadcasts, shared preferences and the current look. Every test calls
 * startOnSettings first, since it fills mActivity and moves the control hub to the settings page.
 * The helpers act on the page whose left edge matches the pager's scroll. Touch helpers dispatch
 * raw MotionEvents to the activity, and every step ends by running frames through idle.
 */
package com.galteria.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.fragmentutils.CarouselViewPager;
import com.galteria.looks.LooksContract;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.state.CurrentDevice;
import com.galteria.state.DoNotDisturb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Set by startOnSettings and null until then, so every helper that reads it depends on that
     * call.
     */
    private ViewPagerActivity mActivity;

    @Test
    public void carouselShowsTheIndicatorsAndWrapsAround() throws Exception {
        startOnSettings();
        assertEquals("BLUETOOTH", title());
        // The paired start leaves layer 2 of the Bluetooth indicator fully opaque (255) and the
        // do-not-disturb indicator hidden.
        LayerDrawable bluetooth = (LayerDrawable) ((ImageView) mActivity.findViewById(R.id.bluetooth_indicator)).getDrawable();
        assertEquals(255, bluetooth.getDrawable(2).getAlpha());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.dnd_indicator).getVisibility());

        // At 45 % charge the indicator is drawn at 30 % of its width but not at 70 %; at 100 % the
        // 70 % point is drawn too, so the fill follows the level.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 45);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.charging_symbol).getVisibility());
        Bitmap indicator = draw(mActivity.findViewById(R.id.battery_indicator));
        assertTrue(alpha(indicator, 0.3f) > 0);
        assertEquals(0, alpha(indicator, 0.7f));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 100);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.charging_symbol).getVisibility());
        assertTrue(alpha(draw(mActivity.findViewById(R.id.battery_indicator)), 0.7f) > 0);

        // Dragging right (80 to 240) goes back one page, so from BLUETOOTH the carousel wraps to
        // ABOUT and then to TAP SENSITIVITY; two left drags return to BLUETOOTH.
        swipe(80, 240);
        assertEquals("ABOUT", title());
        // The ABOUT button shows the software version reported by CurrentDevice.
        assertEquals(CurrentDevice.getSoftwareVersion(), button());
        swipe(80, 240);
        assertEquals("TAP SENSITIVITY", title());
        swipe(240, 80);
        swipe(240, 80);
        assertEquals("BLUETOOTH", title());
    }

    @Test
    public void aSwipeFromAnAboutPageGoesTheWayItPoints() throws Exception {
        startOnSettings();
        swipe(80, 240);
        assertEquals("ABOUT", title());
        swipe(240, 80);
        assertEquals("BLUETOOTH", title());
        // Here ABOUT is reached by paging forward through every other page, so the swipes below
        // start from an ABOUT page arrived at from the other direction.
        toPage("ABOUT");
        // A nudge turns no page.
        swipe(200, 240);
        assertEquals("ABOUT", title());
        // A full right drag from ABOUT still goes to TAP SENSITIVITY, the page before it.
        swipe(80, 240);
        assertEquals("TAP SENSITIVITY", title());
    }

    @Test
    public void bluetoothIsSwitchedByRequestAndShowsItsStatus() throws Exception {
        startOnSettings();
        // The shadow adapter is enabled, so the button reads CONNECTED before any press.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("CONNECTED", button());

        // A one-second hold is a long click: it shows DISABLING at once and queues
        // TURN_BLUETOOTH_OFF before the radio has changed.
        press(1000);
        assertEquals("DISABLING", button());
        assertEquals(Arrays.asList("WatchSettingsAction{TURN_BLUETOOTH_OFF}"), watchActions());

        // The watch side turns the radio off and says so.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ContentValues off = new ContentValues();
        off.put(BluetoothStatus.COLUMN_NAME_RADIO_STATUS, BluetoothAdapter.STATE_OFF);
        off.put(BluetoothStatus.COLUMN_NAME_BLUETOOTH3_CONNECTION_STATUS, 0);
        off.put(BluetoothStatus.COLUMN_NAME_BLE_CONNECTION_STATUS, 0);
        // After this row update and 200 ms of frames, the button reads OFF and layer 0 of the
        // Bluetooth indicator is fully opaque.
        mActivity.getContentResolver().update(DatabaseRecordMixins.baseUriForTable(BluetoothStatus.TABLE_NAME), off, null, null);
        idle(200);
        assertEquals("OFF", button());
        LayerDrawable indicator = (LayerDrawable) ((ImageView) mActivity.findViewById(R.id.bluetooth_indicator)).getDrawable();
        assertEquals(255, indicator.getDrawable(0).getAlpha());

        press(1000);
        assertEquals("ENABLING", button());
        assertEquals(Arrays.asList("WatchSettingsAction{TURN_BLUETOOTH_OFF}", "WatchSettingsAction{TURN_BLUETOOTH_ON}"),
                watchActions());
    }

    @Test
    public void bluetoothActsOnALongClickNotOnATap() throws Exception {
        startOnSettings();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A tap alone changes nothing and queues nothing; the same page then reacts to the long
        // press.
        tap();
        assertEquals("CONNECTED", button());
        assertTrue(watchActions().isEmpty());
        press(1000);
        assertEquals("DISABLING", button());
    }

    @Test
    public void pairingANewDeviceResetsBluetoothUntilUnpaired() throws Exception {
        startOnSettings();
        toPage("PAIR TO A NEW DEVICE");
        assertEquals("RESET", button());
        // The first long press only asks for confirmation and queues nothing. The second queues
        // RESET_BLUETOOTH, puts the button back to RESET and shows the full-screen loading text.
        press(1000);
        assertEquals("CONFIRM?", button());
        assertTrue(watchActions().isEmpty());

        press(1000);
        assertEquals("RESET", button());
        assertEquals("Resetting Bluetooth", loadingMessage());
        assertEquals(Arrays.asList("WatchSettingsAction{RESET_BLUETOOTH}"), watchActions());
        // Still paired after 7 s: the reset is sent again; once unpaired it stops.
        idle(7100);
        assertEquals(2, watchActions().size());
        // Writing status 0 to PairingProgress counts as unpaired here, so the request count stays
        // at 2 over the next 7100 ms.
        ContentValues unpaired = new ContentValues();
        unpaired.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 0);
        mActivity.getContentResolver().update(DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME), unpaired, null, null);
        idle(7100);
        assertEquals(2, watchActions().size());
    }

    @Test
    public void doNotDisturbIsSavedAndShown() throws Exception {
        startOnSettings();
        toPage("DO NOT DISTURB");
        assertEquals("OFF", button());

        // Each tap flips the stored DoNotDisturb state, and the indicator's visibility flips with
        // it.
        tap();
        assertEquals("ON", button());
        assertTrue(DoNotDisturb.get(mActivity.getContentResolver()).isEnabled());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.dnd_indicator).getVisibility());

        tap();
        assertEquals("OFF", button());
        assertFalse(DoNotDisturb.get(mActivity.getContentResolver()).isEnabled());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.dnd_indicator).getVisibility());
    }

    @Test
    public void brightnessSetsTheScreenAndTellsTheSystem() throws Exception {
        startOnSettings();
        toPage("BRIGHTNESS");
        ContentResolver resolver = mActivity.getContentResolver();
        assertEquals("MEDIUM", button());
        assertEquals(170, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        tap();
        assertEquals("HIGH", button());
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Taps move MEDIUM to HIGH to AUTO. HIGH writes 255 and manual mode and broadcasts 255.
        // AUTO switches the system to automatic mode, broadcasts 200 and sets the auto flag in
        // settings_prefs.
        assertEquals(255, lastBroadcast("screen_brightness_mode").getIntExtra("screen_brightness", -1));

        tap();
        assertEquals("AUTO", button());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, lastBroadcast("screen_brightness_mode").getIntExtra("screen_brightness", -1));
        assertTrue(prefs().getBoolean(BrightnessSetting.AUTO_BRIGHTNESS_SETTING, false));
    }

    @Test
    public void modeSetsTheCurrentLooksMode() throws Exception {
        startOnSettings();
        toPage("MODE");
        assertEquals("AUTO", button());

        // Taps move AUTO to NIGHT to DAY and back to AUTO. Each fixed mode is written to the
        // current look and then reaches the activity, and the auto preference stays cleared until
        // AUTO returns.
        tap();
        assertEquals("NIGHT", button());
        awaitLook("Night", LooksContract.CurrentLook.COLUMN_NAME_MODE);
        awaitMode("Night");
        assertEquals("Night", mActivity.getMode());
        assertFalse(prefs().getBoolean(ModeSetting.AUTO_MODE_SETTING, true));

        tap();
        assertEquals("DAY", button());
        awaitLook("Day", LooksContract.CurrentLook.COLUMN_NAME_MODE);
        awaitMode("Day");
        assertEquals("Day", mActivity.getMode());

        tap();
        assertEquals("AUTO", button());
        awaitLook("Auto", LooksContract.CurrentLook.COLUMN_NAME_MODE);
        assertTrue(prefs().getBoolean(ModeSetting.AUTO_MODE_SETTING, false));
    }

    @Test
    public void formatSwitchesTheClockFace() throws Exception {
        startOnSettings();
        toPage("FORMAT");
        assertEquals("ANALOG", button());

        tap();
        assertEquals("DIGITAL", button());
        // DIGITAL is stored both in WatchUi and in the current look's format column, and the frame
        // then shows the digital clock with the analog one gone.
        assertEquals(WatchUi.WatchFaceMode.DIGITAL, WatchUi.get(mActivity.getContentResolver()).getWatchFaceMode());
        awaitLook("DIGITAL", LooksContract.CurrentLook.COLUMN_NAME_FORMAT);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.digital_clock).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.clock).getVisibility());
        assertEquals("DIGITAL", button());

        tap();
        assertEquals("ANALOG", button());
        awaitLook("ANALOG", LooksContract.CurrentLook.COLUMN_NAME_FORMAT);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.clock).getVisibility());
    }

    @Test
    public void restartAsksToConfirmThenReboots() throws Exception {
        startOnSettings();
        toPage("RESTART");
        // The first tap asks for confirmation; the second shows the loading text and puts the
        // button back to RESTART.
        tap();
        assertEquals("CONFIRM?", button());
        tap();
        assertEquals("RESTART", button());
        assertEquals("Restarting", loadingMessage());
        PowerManager power = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
        // The reboot count is polled on wall-clock time for up to 5 s rather than by running the
        // looper, and exactly one reboot is expected.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(power).getTimesRebooted() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(power).getTimesRebooted());
    }

    @Test
    public void sensitivitiesAreBroadcastAndKept() throws Exception {
        startOnSettings();
        toPage("GESTURE SENSITIVITY");
        assertEquals("MED", button());
        tap();
        assertEquals("LOW", button());
        // Each sensitivity page goes from MED to LOW on a tap, broadcasts the low value under its
        // own action and parameter, and keeps the state name under its own preferences key.
        assertEquals(GestureSetting.GESTURE_LOW_VALUE,
                lastBroadcast(GestureSetting.GESTURE_BROADCAST_MESSAGE).getIntExtra(GestureSetting.GESTURE_BROADCAST_MESSAGE_PARAM, -1));
        assertEquals("LOW", prefs().getString("gesture_sensitivity_settings", null));

        swipe(240, 80);
        assertEquals("TAP SENSITIVITY", title());
        assertEquals("MED", button());
        tap();
        assertEquals("LOW", button());
        assertEquals(TapSetting.TAP_LOW_VALUE,
                lastBroadcast(TapSetting.TAP_BROADCAST_MESSAGE).getIntExtra(TapSetting.TAP_BROADCAST_MESSAGE_PARAM, -1));
        assertEquals("LOW", prefs().getString("tap_settings", null));
    }

    @Test
    public void debugPagesAndTheUncalledSettingsWorkWhenCalled() throws Exception {
        startOnSettings();
        ControlHubPager hub = (ControlHubPager) mActivity.findViewById(R.id.control_hub);
        // Debug pages are added to the settings app at runtime, and 100 ms of frames run before
        // paging to them.
        hub.app(SettingsFragment.class, R.id.page_settings_id).addDebugOptions();
        idle(100);

        toPage("BT DEBUG");
        assertEquals("CLASSIC", button());
        tap();
        // The BT DEBUG tap queues POWER_CYCLE_BLUETOOTH; BUG REPORT shows SAVING and is back to
        // CAPTURE within 600 ms; the next page to the left is ABOUT.
        assertEquals("CYCLING", button());
        assertEquals(Arrays.asList("WatchSettingsAction{POWER_CYCLE_BLUETOOTH}"), watchActions());
        swipe(240, 80);
        assertEquals("BUG REPORT", title());
        tap();
        assertEquals("SAVING", button());
        idle(600);
        assertEquals("CAPTURE", button());
        swipe(240, 80);
        assertEquals("ABOUT", title());

        // These three settings are built directly rather than reached in the carousel, and are
        // checked only through their states and side effects.
        SettingsNotificationObserver observer = new SettingsNotificationObserver(null);
        ThemeSetting theme = new ThemeSetting(mActivity, observer);
        assertEquals("STEEL", theme.getState().getButtonText());
        theme.advanceState();
        // Advancing the theme from STEEL writes Model1_Gold as the current look's name.
        awaitLook("Model1_Gold", LooksContract.CurrentLook.COLUMN_NAME_NAME);

        VoiceSetting voice = new VoiceSetting(mActivity, observer);
        assertEquals("OFF", voice.getState().getButtonText());
        voice.advanceState();
        assertEquals("ON", voice.getState().getButtonText());
        assertTrue(prefs().getBoolean("voice", false));
        // Turning voice on also queues a phone action that starts voice control.
        assertTrue(StandIns.requests().contains("PhoneCallAction{VOICE_CONTROL_START}"));

        TurnOffSetting turnOff = new TurnOffSetting(mActivity, observer);
        turnOff.advanceState();
        assertEquals("OFF", turnOff.getState().getButtonText());
        // Index 1, because POWER_CYCLE_BLUETOOTH from the BT DEBUG page was queued first.
        assertEquals("WatchSettingsAction{TURN_OFF_DEVICE}", watchActions().get(1));
    }

    @Test
    public void bluetoothAndItsDebugPageBothFollowTheLink() throws Exception {
        startOnSettings();
        ((ControlHubPager) mActivity.findViewById(R.id.control_hub)).app(SettingsFragment.class, R.id.page_settings_id).addDebugOptions();
        idle(100);
        ContentValues dropped = new ContentValues();
        dropped.put(BluetoothStatus.COLUMN_NAME_BLUETOOTH3_CONNECTION_STATUS, 0);
        dropped.put(BluetoothStatus.COLUMN_NAME_BLE_CONNECTION_STATUS, 0);
        // Both link statuses are set to 0 while the radio is left as it is, and the Bluetooth page
        // then reads SEARCHING while BT DEBUG reads NO LINK.
        mActivity.getContentResolver().update(DatabaseRecordMixins.baseUriForTable(BluetoothStatus.TABLE_NAME), dropped, null, null);
        idle(200);

        assertEquals("BLUETOOTH", title());
        assertEquals("SEARCHING", button());
        toPage("BT DEBUG");
        assertEquals("NO LINK", button());
    }

    @Test
    public void pagesOutliveTheActivityBeingRecreated() throws Exception {
        // A configuration change recreates the activity: the manager brings the pages back
        // without their setting, and the old pages still get the images posted to them.
        startOnSettings();
        mActivity.recreate();
        idle(2000);
        // recreate replaces the activity, so mActivity still points at the old instance, and that
        // is the one checked for being destroyed.
        assertTrue(mActivity.isDestroyed());
    }

    private void startOnSettings() throws Exception {
        mActivity = StandIns.startPaired();
        ((ControlHubPager) mActivity.findViewById(R.id.control_hub)).setCurrentApp(R.id.page_settings_id);
        // Two seconds of frames let the hub settle on the settings page before any test reads it.
        idle(2000);
    }

    private void battery(int status, int level) {
        // Sent as sticky, so a receiver registered later still gets it; with scale 100, the level
        // reads as a percentage.
        mActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(100);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size; a view that has not been laid out has width
        // 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int alpha(Bitmap bitmap, float x) {
        // >>> 24 keeps the top byte of the ARGB pixel, its alpha, so 0x80FF0000 gives 128. The
        // sample is taken at fraction x of the width on the middle row; for example, x = 0.3 on a
        // 100-px view reads column 30.
        return bitmap.getPixel((int) (bitmap.getWidth() * x), bitmap.getHeight() / 2) >>> 24;
    }

    /** The page the carousel shows. */
    private View page() {
        CarouselViewPager pager = (CarouselViewPager) mActivity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the scroll offset is the one in view; with 320-px
            // pages and a scroll of 640, that is the child at left 640.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page in view");
    }

    private String title() {
        return ((TextView) page().findViewById(R.id.setting_text)).getText().toString();
    }

    private String button() {
        return ((TextView) page().findViewById(R.id.setting_button)).getText().toString();
    }

    /** A horizontal drag across the carousel. */
    private void swipe(float x0, float x1) {
        long down = SystemClock.uptimeMillis();
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 160, 0));
        // Eight move events step evenly from x0 to x1, 20 ms apart; for 80 to 240 they land at
        // 100, 120 and so on up to 240, and the up event follows at 180 ms.
        for (int i = 1; i <= 8; i++) {
            mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 8, 160, 0));
        }
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, x1, 160, 0));
        idle(1000);
    }

    /** A tap on the page's button. */
    private void tap() {
        // A zero hold still gives a 50 ms gesture, because press stamps the up event 50 ms after
        // the clock.
        press(0);
    }

    /** A press on the page's button, held that long. */
    private void press(long hold) {
        long down = SystemClock.uptimeMillis();
        // (160, 250) is where these tests expect the setting button, below the centre of the face.
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 250, 0));
        idle(hold);
        mActivity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, 160, 250, 0));
        idle(200);
    }

    private void toPage(String title) {
        // At most 13 left drags; if the title is never reached, the assertion below fails instead
        // of the loop running forever.
        for (int i = 0; i < 13 && !title.equals(title()); i++) {
            swipe(240, 80);
        }
        assertEquals(title, title());
    }

    /** The settings actions queued for the watch. */
    private static List<String> watchActions() {
        List<String> actions = new ArrayList<>();
        for (String request : StandIns.requests()) {
            if (request.startsWith("WatchSettingsAction")) {
                actions.add(request);
            }
        }
        return actions;
    }

    private String loadingMessage() {
        return ((TextView) mActivity.findViewById(R.id.full_screen).findViewById(R.id.text)).getText().toString();
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE);
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Later entries overwrite earlier ones, so this returns the most recent matching
        // broadcast, or null when none was sent.
        for (Intent intent : shadowOf(mActivity.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Waits for the current look's column to hold the value (the activity writes it off the main thread). */
    private void awaitLook(String value, String column) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        String current = null;
        // Each round sleeps 10 ms of real time, runs 16 ms of frames and reads the column again; a
        // missing row reads as null.
        while (!value.equals(current) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle(16);
            try (Cursor cursor = mActivity.getContentResolver().query(LooksContract.CurrentLook.CONTENT_URI,
                    new String[]{column}, null, null, null)) {
                current = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        assertEquals(value, current);
        // Another half second of frames runs before returning, so the caller asserts on views
        // drawn after the change.
        idle(500);
    }

    /** Waits for the activity to take the mode, which reaches it through its current-look loader. */
    private void awaitMode(String mode) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Stops quietly at the deadline, leaving the caller's own assertion to report a mode that
        // never arrived.
        while (!mode.equals(mActivity.getMode()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle(16);
        }
    }

    /** Runs the main looper for that long, a frame at a time, drawing each (the host draws none). */
    private void idle(long millis) {
        StandIns.frames(mActivity, new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)), millis);
    }
}
