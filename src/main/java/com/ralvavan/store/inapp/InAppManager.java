/*
 * Defines the contract every store's billing manager follows: support check, purchase, restore,
 * item data and two capability flags. Each request is asynchronous, and its answer comes through
 * the listener passed in rather than as a return value. InAppManagerFactory builds a manager and
 * calls requestInAppBillingSupported before handing it out. Callers should check
 * isRestoreTransactionsEnabled and isItemDataSupported before making the matching requests.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The kiosk's view of an app store's in-app billing. Each store (see
 * {@link InAppManagerFactory.InAppStoreProfile}) has its own subclass; answers come back through
 * the listeners given with each request.
 */
public abstract class InAppManager {

    /**
     * Whether the items sold are consumable (bought again each time) rather than entitlements
     * owned once. Issues are owned once bought.
     */
    public static boolean INAPP_IS_CONSUMABLE = false;

    /**
     * Kind of item bought: a single item (an issue) or a subscription.
     */
    public enum InAppItemType {
        /**
         * GoogleInAppManager sends name() of these constants to the billing service as the item
         * type, so renaming a constant changes the string the store receives.
         */
        inapp, subs
    }

    /**
     * The context the manager was built with; subclasses use it to reach their store's service.
     */
    protected Context _context;

    public InAppManager(Context context) {
        _context = context;
    }

    /**
     * Ask whether the store can bill on this device; the answer goes to the listener.
     */
    public abstract void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener);

    /**
     * The Google manager implements this as a no-op.
     */
    public abstract void runTest(String test, String sku);

    /**
     * Start the purchase of a SKU. The attributes (kiosk ids) come back with the purchase.
     */
    public abstract void requestPurchase(String sku, InAppItemType inAppItemType, HashMap<String, String> attributes, InAppBillingPurchaseListener inAppBillingPurchaseListener);

    /**
     * Ask the store for the transactions already made by this user.
     */
    public abstract void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener);

    /**
     * Ask the store for the description and price of the given SKUs.
     */
    public abstract void requestItemData(Set<String> set, InAppBillingItemDatasListener inAppBillingItemDatasListener);

    /**
     * Tells callers whether requestRestoreTransactions is meaningful for this store; the Google
     * manager answers true.
     */
    public abstract boolean isRestoreTransactionsEnabled();

    /**
     * Tells callers whether requestItemData is meaningful for this store; the Google manager
     * answers true.
     */
    public abstract boolean isItemDataSupported();

    public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

    public interface InAppBillingSupportedListener {
        /**
         * InAppManagerFactory passes on the manager given here, not the one it asked, so an
         * implementation should pass itself.
         */
        void onInAppBillingSupported(InAppManager inAppManager, boolean isSupported, boolean isSandboxMode);
    }

    public interface InAppBillingPurchaseListener {
        /**
         * A purchase was made and its receipt must be checked.
         *
         * @return true if the manager should report it validated itself, false if the listener
         * handles the validation.
         */
        boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        /**
         * The id and temporary receipt of a purchase the manager has validated itself.
         */
        void onInAppPurchaseValidated(String id, String temporaryReceipt);

        /**
         * The Google manager uses this with code 3 and the SKU as the additional info when a
         * purchase is not completed, and passes true as the last flag.
         */
        void onInAppPurchaseError(int errorCode, String aditionalInfo, boolean canContinueToReceiveTransactions);
    }

    public interface InAppBillingRestoreListener {
        void onTransactionsRestored(List<TransactionData> transactionDatas);

        void onTransactionsFailed(int errorCode, String aditionalInfo);
    }

    public interface InAppBillingItemDatasListener {
        void onItemDataReceived(List<ItemData> itemDatas);
    }
}
