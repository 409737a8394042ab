/*
 * Checks what RequestManager.enqueueRequest writes when a message is addressed to "watch". Each
 * message becomes a row in the Requests table whose data column decodes back to the same message.
 * A StreamItem payload also becomes a row in the Notifications table. The second test reads that
 * row with a grouped count query and a row query, then hides it, then deletes it with a DELETE
 * message, checking the tables after each step.
 */
package com.galteria.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.database.Cursor;

import com.galteria.StandIns;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.server.request.RequestsContract.Requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    @Test
    public void enqueuedMessageIsARequestRowThatDecodesBack() {
        StandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // No action is set on the builder, so the stored message is expected to come back with
        // CREATE_OR_UPDATE as its action.
        Message message = new MessageBuilder().setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction().setDestination("watch")
                        .setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF).setTitle("Off").build())
                .build();

        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(), message);

        // The query has no selection, so a count of 1 means this single enqueue wrote exactly one
        // request row.
        try (Cursor cursor = resolver.query(Requests.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("watch", cursor.getString(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DESTINATION)));
            // The type column holds the payload's simple class name, while destination repeats the
            // message's own destination.
            assertEquals("WatchSettingsAction", cursor.getString(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_TYPE)));
            // The data column is the whole encoded message, so decoding it restores both the
            // action and the typed payload.
            Message stored = Message.decode(cursor.getBlob(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DATA)));
            assertEquals(Message.Action.CREATE_OR_UPDATE, stored.getAction());
            WatchSettingsAction action = (WatchSettingsAction) stored.getPayload();
            assertEquals(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF, action.getAction());
            assertEquals("Off", action.getTitle());
        }
    }

    /** StreamFragment's Later-side category query and its row query, as it builds them. */
    private static final String LATER_SELECTION =
            "functionality NOT NULL AND displayType != 'NONE' AND stream == 'LATER') GROUP BY (functionality ";
    /**
     * LATER_SELECTION's unbalanced parentheses only form valid SQL once the selection sits inside
     * a pair of parentheses. The query then ends in GROUP BY (functionality), so the un-aliased
     * count(*) column here counts matching rows per functionality and is read back under that
     * literal name.
     */
    private static final String[] COUNT_PROJECTION = {"_id", "functionality", "count(*)"};
    private static final String ROW_SELECTION = "type = 'StreamItem' AND displayType != 'NONE' AND functionality IN ('ALARM')";
    /**
     * Column names are used exactly as the table spells them, including overviewBottomTest, which
     * the test reads the bottom overview text from.
     */
    private static final String[] ROW_PROJECTION = {"_id", "notificationID", "created", "priority", "functionality",
            "overviewTopText", "overviewBottomTest", "data"};

    @Test
    public void watchStreamItemLandsInItsStreamUntilHiddenOrDeleted() {
        StandIns.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StreamItem item = new StreamItemBuilder().setNotificationId("alarm")
                .setNotificationCategory(NotificationFilters.Category.ALARM).setStreamType(StreamItem.StreamType.LATER)
                .setDisplayType(StreamItem.DisplayType.LAUNCH_NONE).setUrgency(StreamItem.Urgency.NotUrgent)
                .setOverviewTopText("Alarm Set").setOverviewBottomText("7:00 AM").setDetailText("Alarm set to : 7:00 AM")
                .build();

        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(),
                new MessageBuilder().setDestination("watch").setPayload(item).build());

        // One group with a count of 1 means the single LATER item is the only ALARM row counted.
        try (Cursor count = resolver.query(Notifications.CONTENT_URI, COUNT_PROJECTION, LATER_SELECTION, null, null)) {
            assertEquals(1, count.getCount());
            count.moveToFirst();
            assertEquals("ALARM", count.getString(count.getColumnIndex("functionality")));
            assertEquals(1, count.getInt(count.getColumnIndex("count(*)")));
        }
        // ROW_SELECTION filters on functionality IN ('ALARM'), the group key seen in the count
        // query, and the rows are ordered by priority.
        try (Cursor rows = resolver.query(Notifications.CONTENT_URI, ROW_PROJECTION, ROW_SELECTION, null, "priority ASC")) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("alarm", rows.getString(rows.getColumnIndex("notificationID")));
            assertEquals("7:00 AM", rows.getString(rows.getColumnIndex("overviewBottomTest")));
            StreamItem stored = (StreamItem) MessagePayload.decode(rows.getBlob(rows.getColumnIndex("data")));
            assertEquals("Alarm set to : 7:00 AM", stored.getDetailText());
            assertEquals(NotificationFilters.Category.ALARM, stored.getNotificationCategory());
        }

        // After setInvisible, the count query returns no groups at all, not a group with a count
        // of 0.
        Notifications.setInvisible(resolver, "alarm");
        try (Cursor count = resolver.query(Notifications.CONTENT_URI, COUNT_PROJECTION, LATER_SELECTION, null, null)) {
            assertEquals(0, count.getCount());
        }

        // Sending the same item again with Message.Action.DELETE removes its notification row, so
        // the lookup by id returns null.
        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(), new MessageBuilder()
                .setAction(Message.Action.DELETE).setDestination("watch").setPayload(item).build());
        assertNull(Notifications.originalNotificationForId(resolver, "alarm"));
        try (Cursor requests = resolver.query(Requests.CONTENT_URI, null, null, null, null)) {
            // The DELETE message is itself queued as a request, so the Requests table now holds
            // both messages.
            assertEquals(2, requests.getCount());
        }
    }
}
