/*
 * The two outcomes of a purchase: success gives the receipt and product id, and failure gives the
 * receipt, the error and whether more store transactions may follow.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the end of a purchase, of an issue or of a subscription.
 */
public interface KioskKitPurchaseListener {

    void onPurchaseCompleted(String receipt, String productId);

    /**
     * @param canContinueToReceiveTransactions false when the store will send no more transactions
     */
    void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions);
}
