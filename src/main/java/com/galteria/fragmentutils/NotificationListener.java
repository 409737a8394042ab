/*
 * Callback that receives the payload of each new notification.
 */
package com.galteria.fragmentutils;

import com.galteria.communication.messages.MessagePayload;

public interface NotificationListener {

    void onNewNotification(MessagePayload payload);

}
