/*
 * One callback that receives the title id that was asked for, the user's products for it as
 * ProductInfo and the error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Gets the user's subscriptions for a title.
 */
public interface UserSubscriptionsListener {
    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> products, ConnectionError error);
}
