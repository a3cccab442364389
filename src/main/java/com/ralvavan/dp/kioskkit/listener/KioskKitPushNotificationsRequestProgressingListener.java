/*
 * A single callback with no arguments and no error, so it signals completion only.
 */
package com.ralvavan.dp.kioskkit.listener;

/**
 * Told once no push registration or unregistration is in progress.
 */
public interface KioskKitPushNotificationsRequestProgressingListener {

    void onPushNotificationsRequestProgressingCompleted();
}
