package com.galteria.util;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;

import java.util.Random;

/**
 * Helpers for the navigation page.
 */
public final class NavigationUtils {

    private NavigationUtils() {
    }

    /**
     * Fills the notification as a maps app's navigation step (category Location, a random uid);
     * the caller sets the message.
     */
    public static ANCSNotification createTestNotification(ANCSNotification notification, Random random) {
        notification.setCategoryId(ANCSNotification.CATEGORY_ID_LOCATION);
        notification.setNotificationUid(random.nextInt(Integer.MAX_VALUE));
        notification.setAppIdentifier("com.apple.Maps");
        notification.setTitle("Directions");
        return notification;
    }
}
