package com.ralvavan.dp.kioskwidgets.subscriptions;

/**
 * The subscription actions of a screen: the SubscriptionController hands itself to its listeners
 * as this.
 */
public interface SubscriptionActionEventListener {
}
