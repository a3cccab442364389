/*
 * A single callback with featured items as cached model objects, which also gives back the key and
 * language so that a listener with several requests can tell the answers apart.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Told of the featured items retrieved for a key and a language (empty on error).
 */
public interface KioskKitFeaturedItemListener {

    void onFeaturedItemsRetrieved(String key, String lang, List<FeaturedItem> featuredItems, ConnectionError error);
}
