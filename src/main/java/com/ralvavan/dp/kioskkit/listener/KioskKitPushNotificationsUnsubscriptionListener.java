/*
 * The success and failure callbacks of a push unsubscription; only the failure carries a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the end of a push notifications unsubscription.
 */
public interface KioskKitPushNotificationsUnsubscriptionListener {

    void onPushNotificationsUnsubscriptionCompleted();

    void onPushNotificationsUnsubscriptionFailed(ConnectionError error);
}
