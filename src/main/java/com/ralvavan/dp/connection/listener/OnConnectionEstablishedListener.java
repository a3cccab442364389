/*
 * One callback whose only argument is the ConnectionError of the hello request or the setup
 * request.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a connection (hello) or the setup data request has finished.
 */
public interface OnConnectionEstablishedListener {
    void onConnectionEtablished(ConnectionError error);
}
