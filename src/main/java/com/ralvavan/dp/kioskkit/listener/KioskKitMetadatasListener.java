/*
 * A single callback giving the account's metadata as one raw string, together with the request's
 * error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the account's metadatas.
 */
public interface KioskKitMetadatasListener {

    void onMetadatasRetrieved(String metadatas, ConnectionError error);
}
