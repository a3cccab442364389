/*
 * A single callback that is given only whether reading the certificate succeeded.
 */
package com.ralvavan.dp.connection.listener;

/**
 * Told when the ConnectionHelper has read its certificate.
 */
public interface OnConnectionHelperInitializedListener {
    void onConnectionHelperInitialized(boolean success);
}
