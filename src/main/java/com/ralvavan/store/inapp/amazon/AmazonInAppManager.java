/*
 * Adapts the app's InAppManager requests to the Amazon purchasing SDK. Each request method stores
 * the caller's listener in a field and starts an asynchronous call, mostly through
 * AmazonPurchaseObserver. The observer later calls back through the PurchaseListener methods here,
 * which build model objects and hand them to the stored listener. The sandbox flag is set only by
 * onIsBillingSupportedResponse, so the billing-supported check has to run before requestPurchase
 * for sandbox handling to apply. The listener passed to requestPurchase also receives later
 * purchase errors.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ralvavan.strings.StringResources;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonInAppManager extends InAppManager implements AmazonPurchaseObserver.PurchaseListener {

    private final static String LOG_TAG = "AmazonInAppManager";

    private Context _context;
    /**
     * Created in the constructor with this instance as its listener, so every SDK callback for
     * this manager arrives through the PurchaseListener methods below.
     */
    private AmazonPurchaseObserver _purchaseObserver;

    /**
     * Listener notified whether in-app billing is supported.
     */
    private InAppBillingSupportedListener _inAppBillingSupportedListener;

    /**
     * Listener notified of purchases to validate and of purchase errors.
     */
    private InAppBillingPurchaseListener _inAppBillingPurchaseListener;

    /**
     * Listener notified of restored transactions or of a restore failure.
     */
    private InAppBillingRestoreListener _inAppBillingRestoreListener;

    /**
     * Listener notified of the received item data.
     */
    private InAppBillingItemDatasListener _inAppBillingItemDatasListener;

    /**
     * Sandbox mode helpers
     */
    private AmazonSDKTester _amazonSDKTester;
    /**
     * Stays false until the first billing-supported response. After that it holds the value the
     * observer reported, and it decides whether purchases go through the SDK tester file and
     * whether purchase and restore data are marked as sandbox.
     */
    private boolean _isSandboxMode = false;

    public AmazonInAppManager(Context context) {
        super(context);
        _context = context;
        _purchaseObserver = new AmazonPurchaseObserver(context);
        _purchaseObserver.setPurchaseListener(this);

        _amazonSDKTester = new AmazonSDKTester(_context);
    }

    @Override
    public void requestInAppBillingSupported(InAppBillingSupportedListener inAppBillingSupportedListener) {

        // If the observer has not yet heard from the SDK, requestBillingSupported does nothing.
        // The answer then arrives later from onSdkAvailable and still reaches this stored
        // listener.
        _inAppBillingSupportedListener = inAppBillingSupportedListener;
        _purchaseObserver.requestBillingSupported();
    }

    @Override
    public void runTest(String test, String sku) {
    }

    @Override
    public void requestPurchase(String sku, InAppItemType inAppItemType, HashMap<String, String> attributes, InAppBillingPurchaseListener inAppBillingPurchaseListener) {

        Log.w(LOG_TAG, "Amazon requestPurchase" + ((_isSandboxMode) ? " in sandbox mode" : ""));
        // Kept after this call, so success and error callbacks for any purchase go to whichever
        // listener was set last.
        _inAppBillingPurchaseListener = inAppBillingPurchaseListener;

        // If in sandbox mode, we set product to AmazonSDKTester
        boolean canMakePurchase = true;
        if (_isSandboxMode) {
            // Writes the SKU as a test product into the tester's config file before buying. Its
            // description is built from the caller's attributes before the sku key is added below.
            // On failure no purchase is started and the listener gets error code 0.
            boolean productSet = _amazonSDKTester.setProduct(sku, new JSONObject(attributes).toString());
            if (productSet == false) {
                canMakePurchase = false;
                inAppBillingPurchaseListener.onInAppPurchaseError(
                        0,
                        _context.getString(StringResources.Strings.afinappa_error),
                        true);
            }
        }

        if (canMakePurchase) {
            // Add the SKU to the attributes saved as the request payload
            if (attributes == null)
                attributes = new HashMap<String, String>();
            // When a map was passed, this adds the sku to the caller's own map. The observer saves
            // the map under the SDK request id and returns it as the receipt's payload, which
            // onPurchaseAmazonResponse parses back.
            attributes.put("sku", sku);
            _purchaseObserver.initiatePurchaseRequest(sku, attributes);
        }
    }

    @Override
    public void requestRestoreTransactions(InAppBillingRestoreListener inAppBillingRestoreListener) {

        _inAppBillingRestoreListener = inAppBillingRestoreListener;
        // Starting from the beginning makes the observer drop receipts left from an earlier
        // restore. The observer follows further pages itself and reports once at the end.
        _purchaseObserver.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }

    @Override
    public void requestItemData(Set<String> set, InAppBillingItemDatasListener inAppBillingItemDatasListener) {

        _inAppBillingItemDatasListener = inAppBillingItemDatasListener;
        // Goes to the SDK directly. The answer comes back through the observer's
        // onItemDataResponse and then through onItemDataResponse here.
        PurchasingManager.initiateItemDataRequest(set);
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
        return InAppManagerFactory.InAppStoreProfile.AMAZON;
    }

    private void requestAmazonUserId() {
        PurchasingManager.initiateGetUserIdRequest();
    }

    //region Implements AmazonPurchaseObserver.PurchaseListener

    @Override
    public void onIsBillingSupportedResponse(boolean isSupported) {

        // Check if we use Amazon sandbox mode (AmazonSDKTester) in which case we verify if the SDKTester is available
        _isSandboxMode = isSupported;
        // The test below reduces to: flag true and SDK tester not installed. So true without the
        // tester gives unsupported, true with the tester gives supported in sandbox, and false
        // gives supported outside sandbox.
        boolean isBillingSupported = true;
        if (_isSandboxMode && (!_isSandboxMode || !_amazonSDKTester.isSdkTesterAvailable())) {
            isBillingSupported = false;
        }

        Log.i(LOG_TAG, "Amazon is billing supported : " + isBillingSupported + " (Sandbox=" + _isSandboxMode + " / SdkTesterAvailable=" + _amazonSDKTester.isSdkTesterAvailable() + ")");
        if (_inAppBillingSupportedListener != null) {

            _inAppBillingSupportedListener.onInAppBillingSupported(this, isBillingSupported, _isSandboxMode);
            // Cleared so that one request gets one answer. A later availability callback with no
            // pending request only updates the sandbox flag.
            _inAppBillingSupportedListener = null;
        }
    }

    @Override
    public void onItemDataResponse(List<ItemData> itemDatas) {

        // The item-data listener is never cleared, so every later item-data response also reaches
        // it.
        if (_inAppBillingItemDatasListener != null) {
            _inAppBillingItemDatasListener.onItemDataReceived(itemDatas);
        }
    }

    @Override
    public void onAmazonUserIdResponse(boolean isRequestSuccessful, String amazonUserId) {
        Log.d(LOG_TAG, "requestSuccessful:" + isRequestSuccessful + " userId:" + amazonUserId);
    }

    @Override
    public void onPurchaseAmazonResponse(String requestId, String receiptJson, String signature) {
        Log.i(LOG_TAG, "onPurchaseAmazonResponse.");
        Log.d(LOG_TAG, "reqId:" + requestId + " sign:" + signature);

        Log.w(LOG_TAG, "payload = " + payloadFromAmazonReceip(receiptJson));

        String issueId = null;
        String titleId = null;
        String subscriptionId = null;
        try {
            // The payload is itself a JSON string: the attributes map saved at purchase time. For
            // example, attributes {issueId: 12} for SKU a give the payload
            // {"issueId":"12","sku":"a"}, so issueId is 12 while titleId and subscriptionId stay
            // null. Absent keys, or a payload that fails to parse, leave the values null.
            JSONObject json = new JSONObject(payloadFromAmazonReceip(receiptJson));

            if (json.has("issueId")) {
                issueId = json.getString("issueId");
            }

            if (json.has("titleId")) {
                titleId = json.getString("titleId");
            }

            if (json.has("subscriptionId")) {
                subscriptionId = json.getString("subscriptionId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e(LOG_TAG, "payloadFromAmazonReceip" + issueId + " - " + titleId + " - " + subscriptionId);

        if (_inAppBillingPurchaseListener != null) {

            // The signature is null here because the observer passes none. The receipt JSON, the
            // parsed ids and the sandbox flag all go to the listener.
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setRequestId(requestId);
            purchaseData.setReceipJson(receiptJson);
            purchaseData.setSignature(signature);

            purchaseData.setIssueId(issueId);
            purchaseData.setSubscriptionId(subscriptionId);
            purchaseData.setTitleId(titleId);
            purchaseData.setPayload(payloadFromAmazonReceip(receiptJson));
            purchaseData.setApiVersion(null);
            purchaseData.setIsSandboxMode(_isSandboxMode);
            _inAppBillingPurchaseListener.onRequestShouldBeValidated(purchaseData);
        } else {
            Log.e(LOG_TAG, "_inAppBillingPurchaseListener is null.");
        }
    }

    @Override
    public void onPurchaseAmazonError(String userId, String requestId, PurchaseResponse.PurchaseRequestStatus status) {
        Log.e(LOG_TAG, "onPurchaseAmazonError.");

        // Maps SDK statuses to listener error codes: ALREADY_ENTITLED gives 2, INVALID_SKU gives 4
        // and any other status gives 0. The observer always passes an empty request id, so the
        // message for codes 2 and 0 is empty. The listener must have been set by requestPurchase
        // before this runs.
        if (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            _inAppBillingPurchaseListener.onInAppPurchaseError(2,
                    requestId,
                    true);
        } else if (status == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
            String reason = "";
            // Only sandbox mode gets an explanatory message; otherwise the reason stays empty.
            if (_isSandboxMode) {
                reason = _context.getString(StringResources.Strings.afinappa_sandbox_invalid_sku);
            }
            _inAppBillingPurchaseListener.onInAppPurchaseError(4,
                    reason,
                    true);
        } else {
            _inAppBillingPurchaseListener.onInAppPurchaseError(0,
                    requestId,
                    true);
        }
    }

    @Override
    public void onRestoreAmazonResponse(List<TransactionData> transactionDatas) {
        Log.e(LOG_TAG, "onRestoreAmazonResponse.");

        // Only a true flag is written. Outside sandbox the transactions keep whatever
        // TransactionData holds by default.
        if (_isSandboxMode) {
            for (TransactionData transactionData : transactionDatas) {
                transactionData.setIsSandboxMode(_isSandboxMode);
            }
        }

        if (_inAppBillingRestoreListener != null) {
            _inAppBillingRestoreListener.onTransactionsRestored(transactionDatas);
        }
    }

    @Override
    public void onRestoreAmazonResponseFailed() {
        Log.e(LOG_TAG, "onRestoreAmazonResponseFailed.");
        if (_inAppBillingRestoreListener != null) {
            //TODO add message error
            _inAppBillingRestoreListener.onTransactionsFailed(0, "");
        }
    }

    //endregion

    private static String payloadFromAmazonReceip(String receipJson) {
        // Returns the string under the receipt's payload key. It returns null when the receipt is
        // not JSON or has no such key, because getString throws JSONException for a missing key.
        String ret = null;
        try {
            JSONObject json = new JSONObject(receipJson);
            ret = json.getString("payload");
            Log.i("BillingUtils", "payloadFromReceip, payload = " + ret);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
