/*
 * One callback that receives the items as FeaturedItem objects, which carry no key unlike
 * FeaturedItemInfo, plus the request's error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Gets the featured items (deprecated form).
 */
public interface OnConnectionHelperFeaturedItemsListener {
    void onGetFeaturedItems(List<FeaturedItem> items, ConnectionError error);
}
