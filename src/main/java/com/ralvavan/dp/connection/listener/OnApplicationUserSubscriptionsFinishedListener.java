/*
 * One callback that receives the user's products for the whole application as ProductInfo objects,
 * together with the request's ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Gets the subscriptions of the user for the whole application.
 */
public interface OnApplicationUserSubscriptionsFinishedListener {
    void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError error);
}
