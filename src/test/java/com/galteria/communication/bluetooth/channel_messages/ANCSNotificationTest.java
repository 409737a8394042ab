/*
 * Checks under Robolectric that conditionalAddANCSNotification rejects a notification carrying
 * only a message, but stores a generated navigation step as the single row filed under the fixed
 * navigation notification ID. The row's data column is then rebuilt into a NavigationNotification,
 * and its action, direction and target are checked.
 */
package com.galteria.communication.bluetooth.channel_messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.database.Cursor;

import com.galteria.StandIns;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.util.NavigationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ANCSNotificationTest {

    @Test
    public void navigationStepBecomesTheNavigationItem() {
        StandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ANCSNotification other = new ANCSNotification();
        other.setMessage("Turn right");
        // A notification with nothing set but its message must make the method return false.
        assertFalse(ANCSNotification.conditionalAddANCSNotification(other, resolver));

        // The seeded Random makes the generated fields the same on every run. The message is then
        // replaced with the text the target assertion expects.
        ANCSNotification step = NavigationUtils.createTestNotification(new ANCSNotification(), new Random(1));
        step.setMessage("Turn left at Next St");
        // The return value is ignored; the effect is checked through the content resolver instead.
        ANCSNotification.conditionalAddANCSNotification(step, resolver);

        // ViewPagerActivity's navigation loader query.
        try (Cursor data = resolver.query(NotificationContract.Notifications.CONTENT_URI, new String[]{"data"},
                "notificationID=?", new String[]{"com.galteria.apps.NavigationItem.ID"}, null)) {
            // Exactly one row must match the navigation ID, so the step was stored once under it.
            assertEquals(1, data.getCount());
            // The cursor starts before the first row, so it must be moved before the row is read.
            data.moveToFirst();
            NavigationNotification navigation = (NavigationNotification)
                    NotificationContract.Notifications.originalNotificationFromCursor(data);
            assertEquals(0x20, navigation.action);
            assertEquals(2, navigation.direction);
            // The target keeps the whole message text unchanged.
            assertEquals("Turn left at Next St", navigation.target);
        }
    }
}
