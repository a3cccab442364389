/*
 * Single callback for a store model request, carrying either the retrieved model or a
 * ConnectionError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.StoreModel;

/**
 * Told of the store model retrieved and cached (null on error).
 */
public interface KioskKitStoreModelListener {

    void onStoreModelRetrieved(StoreModel storeModel, ConnectionError error);
}
