/*
 * One callback that receives the parsed store model, an untyped map of the answer's other data and
 * the request's error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.StoreModelInfo;

import java.util.HashMap;

/**
 * Gets the store model.
 */
public interface OnStoreModelInfoRetrievedListener {
    void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> info, ConnectionError error);
}
