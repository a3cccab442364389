/*
 * One callback whose flag is false when initialization failed.
 */
package com.ralvavan.dp.kioskkit.listener;

/**
 * Told once the KioskKitController is initialized, or failed to be.
 */
public interface OnKioskKitInitializedListener {

    void onKioskKitInitialized(boolean initialized);
}
