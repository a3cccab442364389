/*
 * One callback whose only argument is the ConnectionError of the unsubscription request.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the device has unsubscribed from notifications.
 */
public interface OnNotificationUnsubscribedListener {
    void onNotificationUnsubscribed(ConnectionError error);
}
