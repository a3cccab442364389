/*
 * One callback that receives the key and locale that were asked for, the items built for them and
 * the request's error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * Gets the featured items of a key and language.
 */
public interface FeaturedItemInfoListener {
    void onFeaturedItemsRetrieved(String key, String locale, List<FeaturedItemInfo> featuredItems, ConnectionError error);
}
