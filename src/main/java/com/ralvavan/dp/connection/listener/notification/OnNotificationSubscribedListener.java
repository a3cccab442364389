/*
 * One callback whose only argument is the ConnectionError of the subscription request.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device has subscribed to notifications.
 */
public interface OnNotificationSubscribedListener {
    void onNotificationSubscribed(ConnectionError error);
}
