package com.galteria.phone_state;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract.Notifications;

/**
 * Watches the notifications store for rows of one payload class: on a change that touches such a
 * row, {@link #updated(MessagePayload)} gets its payload on the main thread. Call
 * {@link #register()} to start and {@link #unregister()} to stop.
 */
public abstract class NotificationsTableDataObserver extends ContentObserver {

    private final Class<? extends MessagePayload> mPayloadClass;
    private final ContentResolver mContentResolver;

    public NotificationsTableDataObserver(Class<? extends MessagePayload> payloadClass, ContentResolver contentResolver) {
        super(new Handler(Looper.getMainLooper()));
        mPayloadClass = payloadClass;
        mContentResolver = contentResolver;
    }

    public abstract void updated(MessagePayload payload);

    public void register() {
        mContentResolver.registerContentObserver(Notifications.CONTENT_URI, true, this);
    }

    public void unregister() {
        mContentResolver.unregisterContentObserver(this);
    }

    /**
     * The URI names the changed row, or the whole table when several may have changed; then the
     * newest row of the class stands for them.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try (Cursor cursor = mContentResolver.query(uri == null ? Notifications.CONTENT_URI : uri,
                new String[]{Notifications.COLUMN_NAME_DATA}, Notifications.COLUMN_NAME_TYPE + "=?",
                new String[]{mPayloadClass.getSimpleName()}, Notifications.COLUMN_NAME_CREATED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                MessagePayload payload = Notifications.originalNotificationFromCursor(cursor);
                if (mPayloadClass.isInstance(payload)) {
                    updated(payload);
                }
            }
        }
    }
}
