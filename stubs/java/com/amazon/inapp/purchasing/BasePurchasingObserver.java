// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers of PurchasingManager's requests, on the main thread.
 */
public abstract class BasePurchasingObserver {

    private final Context _context;

    public BasePurchasingObserver(Context context) {
        _context = context;
    }

    Context getContext() {
        return _context;
    }

    /**
     * @param isSandboxMode true when the app runs against the SDK Tester's products.
     */
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
