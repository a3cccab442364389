/*
 * One callback that receives the error first and then the restored payload as a string.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a purchase receipt has been restored.
 */
public interface OnTransactionRestoredListener {
    void onTransactionRestored(ConnectionError error, String payload);
}
