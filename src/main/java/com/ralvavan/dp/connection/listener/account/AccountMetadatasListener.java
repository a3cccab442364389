/*
 * One callback that receives the request's error first and then the metadata as a single string.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Gets the metadata of the linked account.
 */
public interface AccountMetadatasListener {
    void onAccountMetadatasRetrieved(ConnectionError error, String metadatas);
}
