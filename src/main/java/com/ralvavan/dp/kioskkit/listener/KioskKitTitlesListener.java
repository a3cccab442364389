/*
 * Hands the notifying KioskKitController to the callback along with the update signal.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told, on the main thread, when the cached titles have been updated.
 */
public interface KioskKitTitlesListener {

    void onTitlesUpdated(KioskKitController controller);
}
