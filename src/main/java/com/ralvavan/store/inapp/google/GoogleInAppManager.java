/*
 * Adapts InAppManager to an InAppBillingService instance. Every request calls the service directly
 * on the caller's thread. The results are posted through a main-looper Handler, so listeners
 * always run on the main thread. Purchases carry the caller's attributes and the SKU as a JSON
 * payload, and the purchase is rebuilt from that local payload when answered.
 */
package com.ralvavan.store.inapp.google;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Bridges the shared InAppManager API to Google Play's in-app billing service. Answers are posted
 * to the main thread, like the Amazon manager's.
 */
public class GoogleInAppManager extends InAppManager {

    /**
     * Set as the API version on every purchase and restored transaction this manager produces.
     */
    private static final String API_VERSION = "3";

    /**
     * Error code of a purchase the user did not complete (KioskKitController reads 3 as a user
     * cancel).
     */
    private static final int ERROR_PURCHASE_NOT_COMPLETED = 3;

    private final InAppBillingService _billingService;
    /**
     * Bound to the main looper, so every listener call below runs on the main thread whatever
     * thread made the request.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public GoogleInAppManager(Context context) {
        super(context);
        _billingService = InAppBillingService.getInstance(context);
    }

    @Override
    public void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener) {
        // Answered synchronously on the caller's thread, not posted, and sandbox mode is always
        // false.
        inAppBillingSupportedListener.onInAppBillingSupported(this, _billingService.isBillingSupported(), false);
    }

    @Override
    public void runTest(String test, String sku) {
    }

    @Override
    public void requestPurchase(final String sku, InAppItemType inAppItemType, HashMap<String, String> attributes, final InAppBillingPurchaseListener inAppBillingPurchaseListener) {
        // The attributes and the SKU go to the store as the developer payload, which comes back
        // with the purchase.
        final HashMap<String, String> payload = attributes != null ? new HashMap<String, String>(attributes) : new HashMap<String, String>();
        // Overwrites any attribute already named "sku". For example, attributes {issueId=12} with
        // SKU "a.b" give the payload {"issueId":"12","sku":"a.b"}.
        payload.put("sku", sku);
        final String payloadJson = new JSONObject(payload).toString();
        // buy runs on the caller's thread before anything is posted; only the listener call waits
        // for the main thread.
        final InAppBillingService.Purchase purchase = _billingService.buy(sku, inAppItemType.name(), payloadJson);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    // A null purchase is reported as not completed, with the SKU as the additional
                    // info, and transactions may still be received.
                    inAppBillingPurchaseListener.onInAppPurchaseError(ERROR_PURCHASE_NOT_COMPLETED, sku, true);
                    return;
                }
                PurchaseData purchaseData = new PurchaseData();
                purchaseData.setRequestId(purchase.getOrderId());
                purchaseData.setReceipJson(purchase.getOriginalJson());
                purchaseData.setSignature(purchase.getSignature());
                purchaseData.setApiVersion(API_VERSION);
                purchaseData.setIsSandboxMode(false);
                // The kiosk ids come from the local payload map, not from the purchase the service
                // returned, so they are whatever the caller passed; a missing key gives null.
                purchaseData.setIssueId(payload.get("issueId"));
                purchaseData.setSubscriptionId(payload.get("subscriptionId"));
                purchaseData.setTitleId(payload.get("titleId"));
                // The payload JSON is kept as sent, so it can be checked against the receipt
                // later.
                purchaseData.setPayload(payloadJson);
                inAppBillingPurchaseListener.onRequestShouldBeValidated(purchaseData);
            }
        });
    }

    @Override
    public void requestRestoreTransactions(final InAppBillingRestoreListener inAppBillingRestoreListener) {
        final List<TransactionData> transactionDatas = new ArrayList<TransactionData>();
        // Sandbox mode is left at its default of false, and no kiosk ids are set on restored
        // transactions.
        for (InAppBillingService.Purchase purchase : _billingService.getPurchases()) {
            TransactionData data = new TransactionData();
            data.setReceipJson(purchase.getOriginalJson());
            data.setSignature(purchase.getSignature());
            data.setApiVersion(API_VERSION);
            transactionDatas.add(data);
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                inAppBillingRestoreListener.onTransactionsRestored(transactionDatas);
            }
        });
    }

    /**
     * Answers the store's price of each SKU the store knows.
     */
    @Override
    public void requestItemData(Set<String> set, final InAppBillingItemDatasListener inAppBillingItemDatasListener) {
        final List<ItemData> itemDatas = new ArrayList<ItemData>();
        // SKUs with a null price are dropped, so the list may be shorter than the set, or empty.
        // Only the price is set; title, description and icon URL stay null.
        for (String sku : set) {
            String price = _billingService.getPrice(sku);
            if (price != null) {
                ItemData itemData = new ItemData(sku);
                itemData.setPrice(price);
                itemDatas.add(itemData);
            }
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                inAppBillingItemDatasListener.onItemDataReceived(itemDatas);
            }
        });
    }

    @Override
    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    @Override
    public boolean isItemDataSupported() {
        return true;
    }

    @Override
    public InAppManagerFactory.InAppStoreProfile getInAppStoreProfile() {
        return InAppManagerFactory.InAppStoreProfile.GOOGLE;
    }
}
