/*
 * Robolectric tests of what ViewPagerActivity shows at start and how it reacts to unit and user
 * records: the control hub's pages and which one is current, complication visibility from user
 * settings, the pairing screen for an unpaired start, the look picked from the unit record, and
 * the start in retail mode. Data goes through the content resolver either before startHome, so
 * that the activity reads it at start, or after the start, in which case the test polls the main
 * looper until the change has been applied.
 */
package com.galteria.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;

import com.galteria.StandIns;
import com.galteria.clockfragment.ClockFragment;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.musicfragment.MusicFragment;
import com.galteria.navigation.NavigationFragment;
import com.galteria.olios.model.record.DataRecords;
import com.galteria.phone.PhoneFragment;
import com.galteria.settings.PairingFragment;
import com.galteria.settings.SettingsFragment;
import com.galteria.util.SharedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void pairedWatchStartsOnTheClockPage() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();

        ControlHubPager controlHub = (ControlHubPager) activity.findViewById(R.id.control_hub);
        assertEquals(View.VISIBLE, controlHub.getVisibility());
        // Each app call looks a page up by fragment class and page id; all five pages exist, but
        // only the clock page's view is shown.
        assertNotNull(controlHub.app(SettingsFragment.class, R.id.page_settings_id));
        assertNotNull(controlHub.app(PhoneFragment.class, R.id.page_phone_id));
        assertNotNull(controlHub.app(NavigationFragment.class, R.id.page_navigation_id));
        assertNotNull(controlHub.app(MusicFragment.class, R.id.page_music_id));
        assertTrue(controlHub.app(ClockFragment.class, R.id.page_clock_id).getView().isShown());
        assertTrue(controlHub.isAppCurrent(R.id.page_clock_id));
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(PairingFragment.class));
    }

    @Test
    public void startShowsTheEmptyFaceWhenTheUserHasItActive() throws Exception {
        StandIns.register();
        // paired.rows supplies the base records, and the complication-settings row is added on top
        // before startHome reads them.
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ContentValues settings = new ContentValues();
        settings.put(DataRecords.COLUMN_NAME_TYPE, "complication-settings");
        // Both weather and empty are enabled here, yet the test expects the empty face visible and
        // the weather complication GONE.
        settings.put(DataRecords.COLUMN_NAME_DATA, "{\"complications\":[{\"complicationId\":\"complication.weather\","
                + "\"enabled\":true},{\"complicationId\":\"complication.empty\",\"enabled\":true},"
                + "{\"complicationId\":\"complication.timer\",\"enabled\":true}]}");
        RuntimeEnvironment.getApplication().getContentResolver().insert(DataRecords.USER_CONTENT_URI, settings);
        ViewPagerActivity activity = StandIns.startHome();

        assertEquals(View.VISIBLE, activity.getFragmentManager().findFragmentById(R.id.complication_empty_id).getView().getVisibility());
        assertEquals(View.GONE, activity.getFragmentManager().findFragmentById(R.id.complication_weather_id).getView().getVisibility());
    }

    @Test
    public void unpairedWatchShowsThePairingScreen() throws Exception {
        StandIns.register();
        // Only register runs and no pairing rows are written, and with that the start lands on the
        // pairing screen.
        ViewPagerActivity activity = StandIns.startHome();

        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));
    }

    @Test
    public void theWatchSkuOrElseProductNamePicksTheTheme() throws Exception {
        ViewPagerActivity activity = StandIns.startPaired();
        // The start data gives Model1_Steel; the update below changes the product in the unit
        // record.
        assertEquals("Model1_Steel", activity.getLook());

        ContentValues values = new ContentValues();
        values.put(DataRecords.COLUMN_NAME_DATA,
                "{\"unitId\": \"M1W0001\", \"product\": {\"sku\": \"M1-GOLD\", \"name\": \"Model 1 Gold\"}}");
        // This update selects the unit row by both type and key.
        activity.getContentResolver().update(DataRecords.UNIT_CONTENT_URI, values,
                DataRecords.COLUMN_NAME_TYPE + "=? AND " + DataRecords.COLUMN_NAME_KEY + "=?",
                new String[]{"unit", "M1W0001"});
        // The look is saved and loaded again off the main thread.
        for (int i = 0; i < 500 && !"Model1_Gold".equals(activity.getLook()); i++) {
            // Up to 500 rounds of 100 ms looper time plus 10 ms of real sleep give the off-thread
            // save and load time to finish; if it never does, the assertion after the loop reports
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("Model1_Gold", activity.getLook());

        // A unit without SKU is looked up by its product name.
        values.put(DataRecords.COLUMN_NAME_DATA, "{\"unitId\": \"M1W0001\", \"product\": {\"name\": \"Model 1 Black\"}}");
        // This update selects by type alone, and the data has no sku, so the product name "Model 1
        // Black" alone must lead to Model1_Black.
        activity.getContentResolver().update(DataRecords.UNIT_CONTENT_URI, values, DataRecords.COLUMN_NAME_TYPE + "=?", new String[]{"unit"});
        for (int i = 0; i < 500 && !"Model1_Black".equals(activity.getLook()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("Model1_Black", activity.getLook());
    }

    @Test
    public void retailBootTurnsBluetoothOffAndNeverPairs() throws Exception {
        StandIns.register();
        // Retail mode is set before startHome so that the start already sees it.
        SharedUtils.setRetailMode(true, RuntimeEnvironment.getApplication());
        ViewPagerActivity activity = StandIns.startHome();

        // requests holds requests as strings; the Bluetooth-off entry together with no pairing
        // screen shows that the retail start skips pairing, even though no pairing rows exist.
        assertTrue(StandIns.requests().contains("WatchSettingsAction{TURN_BLUETOOTH_OFF}"));
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(PairingFragment.class));
        assertTrue(((ControlHubPager) activity.findViewById(R.id.control_hub)).isAppCurrent(R.id.page_clock_id));
    }
}
