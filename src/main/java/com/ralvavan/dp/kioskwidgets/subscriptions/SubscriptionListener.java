/*
 * Callbacks that a subscription screen implements. SubscriptionController hands itself over
 * through setOnSubscriptionActionEventListener, and on each change it calls the two list updates
 * followed by onSubscriptionsUpdated with no arguments. The other callbacks report subscription
 * outcomes, either as a whole or for one product id.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * A screen of the SubscriptionController: told of the subscriptions and of the user's.
 */
public interface SubscriptionListener {

    /**
     * @param listener the controller
     */
    void setOnSubscriptionActionEventListener(SubscriptionActionEventListener listener);

    void onSubscriptionFailed(ConnectionError error);

    void onSubscriptionSuccess();

    /**
     * The subscriptions or the user's have changed.
     */
    void onSubscriptionsUpdated();

    void onSubscriptionFailed(String productId, ConnectionError error);

    void onSubscriptionSuccess(String productId, String orderId);

    /**
     * @param products all the subscriptions
     */
    void onSubscriptionsUpdated(List<Product> products);

    /**
     * @param products the user's subscriptions
     */
    void onUserSubscriptionsUpdated(List<Product> products);

    void onSubscriptionsCanceled(String productId);

    void onSubscriptionFailedRegister(String productId, ConnectionError connectionError);

    void onSubscriptionAlreadyBought(String productId);
}
