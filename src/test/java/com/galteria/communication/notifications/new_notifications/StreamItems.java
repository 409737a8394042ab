package com.galteria.communication.notifications.new_notifications;

import com.galteria.communication.messages.Message;

import java.util.Date;

/**
 * Stream items as the phone sends them: created when the phone got them, and with a dismiss action,
 * neither of which StreamItemBuilder (the watch's own builder) sets.
 */
public final class StreamItems {

    private StreamItems() {
    }

    public static StreamItem fromPhone(StreamItem item, Date created, Message dismissAction) {
        return new StreamItem(item.getNotificationId(), item.getNotificationCategory(), item.getStreamType(),
                item.getDisplayType(), item.getUrgency(), item.getOverviewTopText(), item.getOverviewBottomText(),
                item.getDetailTitle(), item.getDetailText(), created, item.getActions(), dismissAction);
    }
}
