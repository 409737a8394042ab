/*
 * Robolectric tests of how ScreenManager orders the full-screen overlays of ViewPagerActivity. The
 * first test stacks a forced update, charging and an over-60 °C warning, checks that the
 * highest-ranked request is current and that each lower one returns when the one above ends, then
 * shows the loading screen. The second checks that a pairing change made while the warning covers
 * the pairing screen is applied once that screen comes back. The battery helper sends its
 * broadcast and idles one second, so each call leaves the resulting screen in place before the
 * next assertion.
 */
package com.galteria.experiments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.charging.ChargingFragment;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.experiments.LoadingScreenFragment;
import com.galteria.experiments.R;
import com.galteria.experiments.TemperatureWarningFragment;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.settings.LoadingScreenProvider;
import com.galteria.settings.PairingFragment;
import com.galteria.settings.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {

    /**
     * The level is fixed at 50 of 100, so only status and temperature vary; the temperature is in
     * tenths, so 650 is 65.0 °C and 300 is 30.0 °C.
     */
    private static void battery(Activity activity, int status, int tenthsOfDegrees) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegrees));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    @Test
    public void forceUpdateChargingAndTemperatureScreensShowByPriorityThenTheLoadingScreen() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        ScreenManager screens = activity.getScreenManager();

        // The phone app forces an update.
        activity.sendBroadcast(new Intent("force_update_watch").putExtra("open_force_update_screen", true));
        // One second of looper time lets the broadcast reach the activity and the update screen be
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(screens.isCurrent(UpdateFragment.class));
        // isShown checks that the update screen's button is actually on screen inside full_screen,
        // not only that the screen was requested.
        assertTrue(activity.findViewById(R.id.full_screen).findViewById(R.id.button).isShown());

        // Charging outranks the update, over 60 °C outranks charging; each gives way in turn.
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 300);
        assertTrue(screens.isCurrent(ChargingFragment.class));
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 650);
        assertTrue(screens.isCurrent(TemperatureWarningFragment.class));
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 300);
        assertTrue(screens.isCurrent(ChargingFragment.class));
        // Discharging drops the charging screen, and the update request still pending beneath it
        // becomes current again without a new broadcast.
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertTrue(screens.isCurrent(UpdateFragment.class));

        ((LoadingScreenProvider) activity).showLoadingScreen("Restarting");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(screens.isCurrent(LoadingScreenFragment.class));
        assertEquals("Restarting",
                ((TextView) activity.findViewById(R.id.full_screen).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aScreenShownAfterWaitingGetsItsCallbackOnce() throws Exception {
        StandIns.register();
        BluetoothAdapter.getDefaultAdapter().setName("Watch 0001");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri progress = DatabaseRecordMixins.baseUriForTable(PairingProgress.TABLE_NAME);
        ContentValues values = new ContentValues();
        values.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 1);
        // Status 1 is the searching state, so startHome opens the pairing screen with the adapter
        // name.
        resolver.insert(progress, values);
        ViewPagerActivity activity = StandIns.startHome();
        ScreenManager screens = activity.getScreenManager();

        // The pairing key comes while the temperature warning is up: it shows when the warning goes.
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 650);
        // Status 2 with extra "1234" is written while the warning is current, so the hidden
        // pairing screen must apply it when it comes back.
        values.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 2);
        values.put(PairingProgress.COLUMN_NAME_PAIRING_EXTRA, "1234");
        resolver.update(progress, values, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertTrue(screens.isCurrent(PairingFragment.class));
        TextView text = (TextView) activity.findViewById(R.id.full_screen).findViewById(R.id.text);
        // "1234" in the text shows that the change made while the screen was hidden reached it on
        // its return.
        assertEquals("1234", text.getText().toString());

        // Back to searching, then the warning once more: the pairing screen comes back searching.
        values.put(PairingProgress.COLUMN_NAME_PAIRING_STATUS, 1);
        // values still carries extra "1234", so the returning screen must go by status 1 and show
        // the name rather than the old key.
        resolver.update(progress, values, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // 650 and then 300 raise and clear the warning once more.
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 650);
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertTrue(screens.isCurrent(PairingFragment.class));
        text = (TextView) activity.findViewById(R.id.full_screen).findViewById(R.id.text);
        assertEquals("Watch 0001", text.getText().toString());
    }
}
