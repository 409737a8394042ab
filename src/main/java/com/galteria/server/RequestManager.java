/*
 * Turns messages into rows of the requests table through RequestsContract and inserts them all in
 * one bulkInsert call. Each message is logged at debug level.
 */
package com.galteria.server;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;

/**
 * Queues messages for the companion app, which carries each to its destination ("watch" or
 * "phone").
 */
public final class RequestManager {

    private RequestManager() {
    }

    public static void enqueueRequest(Context context, Message message) {
        enqueueRequests(context.getContentResolver(), new Message[]{message});
    }

    public static void enqueueRequests(ContentResolver resolver, Message[] messages) {
        // An empty array returns before the resolver is touched, so no empty bulk insert is sent.
        if (messages.length == 0) {
            return;
        }
        ContentValues[] values = new ContentValues[messages.length];
        for (int i = 0; i < messages.length; i++) {
            values[i] = RequestsContract.Requests.contentValuesFor(messages[i]);
            ALog.d("Request=ENQUEUE, Message=%s", messages[i]);
        }
        // A single bulk insert hands every row to the provider in one call rather than one insert
        // per message.
        resolver.bulkInsert(RequestsContract.Requests.CONTENT_URI, values);
    }
}
