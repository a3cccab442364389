/*
 * One callback that receives the title id and the product id, the request's error and a receipt
 * string.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a subscription has been added to the user's account.
 */
public interface OnSubscriptionAddedListener {
    void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String receipt);
}
