package com.galteria.server;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.galteria.StandIns;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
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
        Message message = new MessageBuilder().setDestination("watch")
                .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction().setDestination("watch")
                        .setAction(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF).setTitle("Off").build())
                .build();

        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(), message);

        try (Cursor cursor = resolver.query(Requests.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("watch", cursor.getString(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DESTINATION)));
            assertEquals("WatchSettingsAction", cursor.getString(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_TYPE)));
            Message stored = Message.decode(cursor.getBlob(cursor.getColumnIndexOrThrow(Requests.COLUMN_NAME_DATA)));
            assertEquals(Message.Action.CREATE_OR_UPDATE, stored.getAction());
            WatchSettingsAction action = (WatchSettingsAction) stored.getPayload();
            assertEquals(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF, action.getAction());
            assertEquals("Off", action.getTitle());
        }
    }
}
