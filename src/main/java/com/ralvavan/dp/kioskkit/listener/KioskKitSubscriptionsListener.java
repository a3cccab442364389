/*
 * A bare signal with no arguments: the new subscription state is not passed to the callback.
 */
package com.ralvavan.dp.kioskkit.listener;

/**
 * Told, on the main thread, when the user's subscriptions have changed.
 */
public interface KioskKitSubscriptionsListener {

    void onSubscriptionsUpdated();
}
