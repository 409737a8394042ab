/*
 * Declares the operations of a notification source: setting a messenger, binding and unbinding a
 * service, adding and removing listeners, acting on an event's action, and closing.
 */
package com.galteria.fragmentutils;

import android.os.Messenger;

import com.galteria.communication.actions.Action;

public interface NotificationHandler {
    void setMessenger(Messenger messenger);

    void bindService();

    void unbindService();

    boolean addNotificationListener(NotificationListener listener);

    boolean removeNotificationListener(NotificationListener listener);

    void takeActionOnEvent(Action action);

    void close();
}
