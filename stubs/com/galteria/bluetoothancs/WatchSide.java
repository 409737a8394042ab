/*
 * Stand-in for the companion app's watch side of the request queue: a message queued for
 * "watch" whose payload belongs in the notifications store (a stream item, the navigation step,
 * the calendar or a city's weather) is applied to that store as it is queued. CREATE_OR_UPDATE
 * writes the payload's row, DELETE removes it; other "watch" messages and all "phone" messages
 * only leave their request row.
 */
package com.galteria.bluetoothancs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.phone_state.CalendarComplicationData;
import com.galteria.phone_state.WeatherComplicationData;
import com.galteria.server.request.RequestsContract.Requests;

final class WatchSide {

    private WatchSide() {
    }

    /**
     * Applies the message of a request row; returns the notifications URI it changed, or null.
     */
    static Uri apply(SQLiteDatabase db, ContentValues request) {
        Message message = Message.decode(request.getAsByteArray(Requests.COLUMN_NAME_DATA));
        if (message == null || !"watch".equals(message.getDestination())) {
            return null;
        }
        MessagePayload payload = message.getPayload();
        String notificationId = notificationIdFor(payload);
        if (notificationId == null) {
            return null;
        }
        String[] args = {notificationId};
        String selection = Notifications.COLUMN_NAME_NOTIFICATION_ID + "=?";
        if (message.getAction() == Message.Action.DELETE) {
            return db.delete(Notifications.TABLE_NAME, selection, args) > 0 ? Notifications.CONTENT_URI : null;
        }
        ContentValues values = valuesFor(payload, notificationId);
        long rowId;
        try (Cursor row = db.query(Notifications.TABLE_NAME, new String[]{Notifications._ID}, selection, args,
                null, null, null)) {
            rowId = row.moveToFirst() ? row.getLong(0) : -1;
        }
        if (rowId < 0) {
            rowId = db.insert(Notifications.TABLE_NAME, null, values);
        } else {
            db.update(Notifications.TABLE_NAME, values, Notifications._ID + "=" + rowId, null);
        }
        return ContentUris.withAppendedId(Notifications.CONTENT_URI, rowId);
    }

    /** The row a payload is kept under, or null for one the store does not keep. */
    private static String notificationIdFor(MessagePayload payload) {
        if (payload instanceof StreamItem) {
            return ((StreamItem) payload).getNotificationId();
        } else if (payload instanceof NavigationNotification) {
            return NavigationNotification.NOTIFICATION_ID;
        } else if (payload instanceof CalendarComplicationData) {
            return CalendarComplicationData.class.getName();
        } else if (payload instanceof WeatherComplicationData) {
            return WeatherComplicationData.class.getName() + ":" + ((WeatherComplicationData) payload).getCityName();
        }
        return null;
    }

    private static ContentValues valuesFor(MessagePayload payload, String notificationId) {
        ContentValues values = new ContentValues();
        values.put(Notifications.COLUMN_NAME_NOTIFICATION_ID, notificationId);
        values.put(Notifications.COLUMN_NAME_TYPE, payload.getClass().getSimpleName());
        values.put(Notifications.COLUMN_NAME_CREATED, System.currentTimeMillis());
        values.put(Notifications.COLUMN_NAME_DATA, payload.encode());
        if (payload instanceof StreamItem) {
            StreamItem item = (StreamItem) payload;
            if (item.getDateCreated() != null) {
                values.put(Notifications.COLUMN_NAME_CREATED, item.getDateCreated().getTime());
            }
            values.put(Notifications.COLUMN_NAME_PRIORITY, item.getUrgency() == null ? null : item.getUrgency().ordinal());
            values.put(Notifications.COLUMN_NAME_FUNCTIONALITY, name(item.getNotificationCategory()));
            values.put(Notifications.COLUMN_NAME_DISPLAY_TYPE, name(item.getDisplayType()));
            values.put(Notifications.COLUMN_NAME_STREAM, name(item.getStreamType()));
            values.put(Notifications.COLUMN_NAME_OVERVIEW_TOP_TEXT, item.getOverviewTopText());
            values.put(Notifications.COLUMN_NAME_OVERVIEW_BOTTOM_TEXT, item.getOverviewBottomText());
        }
        return values;
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
