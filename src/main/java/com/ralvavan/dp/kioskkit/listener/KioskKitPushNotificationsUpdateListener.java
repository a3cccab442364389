/*
 * The success and failure callbacks of a push location update or cancel; only the failure carries
 * an error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the end of a push notifications location update or cancel.
 */
public interface KioskKitPushNotificationsUpdateListener {

    void onPushNotificationsUpdateCompleted();

    void onPushNotificationsUpdateFailed(ConnectionError error);
}
