/*
 * One callback whose ConnectionError argument carries the failure of the reset, if any.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the user's purchases have been reset.
 */
public interface OnKioskKitPurchasesResetListener {

    void onPurchasesReset(ConnectionError error);
}
