/*
 * One callback that takes only the error; OnConnectionHelperPurchasesResetListener adapts it to
 * onPurchasesReset.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when the user's purchases have been reset.
 */
public interface ResetPurchasesListener {
    void onResetPurchasesWithError(ConnectionError error);
}
