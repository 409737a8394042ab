package com.galteria.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galteria.StandIns;
import com.galteria.experiments.ui.ControlHubPager;
import com.galteria.settings.PairingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void pairedWatchStartsOnTheClockPage() throws Exception {
        StandIns.register();
        StandIns.insertRows(new File("src/test/resources/start/paired.rows"));
        ViewPagerActivity activity = StandIns.startHome();

        ControlHubPager controlHub = (ControlHubPager) activity.findViewById(R.id.control_hub);
        assertEquals(View.VISIBLE, controlHub.getVisibility());
        assertTrue(controlHub.isAppCurrent(R.id.page_clock_id));
        assertFalse(activity.getScreenManager().isRequestedOrCurrent(PairingFragment.class));
    }

    @Test
    public void unpairedWatchShowsThePairingScreen() throws Exception {
        StandIns.register();
        ViewPagerActivity activity = StandIns.startHome();

        assertTrue(activity.getScreenManager().isCurrent(PairingFragment.class));
    }
}
