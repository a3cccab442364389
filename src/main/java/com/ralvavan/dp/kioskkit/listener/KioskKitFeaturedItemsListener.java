/*
 * Plays the same role as KioskKitFeaturedItemListener but uses the connection model's FeaturedItem
 * and puts the list first, so the two interfaces are not interchangeable.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Told of the featured items retrieved for a key and a language.
 */
public interface KioskKitFeaturedItemsListener {

    void onFeaturedItemsRetrieved(List<FeaturedItem> items, String key, String language, ConnectionError error);
}
