/*
 * One callback whose only argument is the ConnectionError of the settings update request.
 */
package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the notification settings have been updated.
 */
public interface OnNotificationUpdateListener {
    void onNotificationUpdate(ConnectionError error);
}
