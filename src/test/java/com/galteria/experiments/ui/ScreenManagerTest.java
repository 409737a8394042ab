package com.galteria.experiments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.galteria.StandIns;
import com.galteria.charging.ChargingFragment;
import com.galteria.experiments.LoadingScreenFragment;
import com.galteria.experiments.R;
import com.galteria.experiments.TemperatureWarningFragment;
import com.galteria.experiments.ViewPagerActivity;
import com.galteria.settings.LoadingScreenProvider;
import com.galteria.settings.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {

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
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(screens.isCurrent(UpdateFragment.class));
        assertTrue(activity.findViewById(R.id.full_screen).findViewById(R.id.button).isShown());

        // Charging outranks the update, over 60 °C outranks charging; each gives way in turn.
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 300);
        assertTrue(screens.isCurrent(ChargingFragment.class));
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 650);
        assertTrue(screens.isCurrent(TemperatureWarningFragment.class));
        battery(activity, BatteryManager.BATTERY_STATUS_CHARGING, 300);
        assertTrue(screens.isCurrent(ChargingFragment.class));
        battery(activity, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        assertTrue(screens.isCurrent(UpdateFragment.class));

        ((LoadingScreenProvider) activity).showLoadingScreen("Restarting");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(screens.isCurrent(LoadingScreenFragment.class));
        assertEquals("Restarting",
                ((TextView) activity.findViewById(R.id.full_screen).findViewById(R.id.text)).getText().toString());
    }
}
