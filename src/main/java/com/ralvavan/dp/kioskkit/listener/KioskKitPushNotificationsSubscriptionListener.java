/*
 * The success and failure callbacks of a push subscription; only the failure carries a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the end of a push notifications subscription or channel update.
 */
public interface KioskKitPushNotificationsSubscriptionListener {

    void onPushNotificationsSubscriptionCompleted();

    void onPushNotificationsSubscriptionFailed(ConnectionError error);
}
