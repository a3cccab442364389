/*
 * A single callback with the store's ItemData list; KioskKitProductController reads only the SKU
 * and price of each item.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

/**
 * Told of the prices the in-app store gave.
 */
public interface KioskKitRetrievePriceListener {

    void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error);
}
