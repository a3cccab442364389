/*
 * Receives the Amazon purchasing SDK's callbacks, turns receipts, items and status codes into the
 * app's model objects and JSON receipt strings, and forwards each result to one PurchaseListener.
 * It keeps three kinds of state. Availability flags let requestBillingSupported answer only after
 * onSdkAvailable. A list collects restored receipts across paged update responses. Purchase
 * attributes are saved in SharedPreferences under the request id until the matching purchase
 * response reads them back. The constructor registers the observer with PurchasingManager, and
 * setPurchaseListener must run before any purchase response, since those callbacks use the
 * listener without a null check.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

    private static final String TAG = "AmazonPurchaseObserver";

    /**
     * Name of the private SharedPreferences file that maps purchase request ids to their saved
     * attribute JSON.
     */
    private static final String AVE_PAYLOAD_SAVE = "AFAvePayloadFile";

    private Context _context;
    private boolean _isSdkAvailable;
    /**
     * True from construction until onSdkAvailable; while it is true, requestBillingSupported stays
     * silent.
     */
    private boolean _isInitializing;
    /**
     * Receipts gathered during one restore. It is cleared when a restore starts from the beginning
     * and after the final page is delivered.
     */
    private List<TransactionData> _transactionsRestoring;

    /**
     * Purchase listener
     */
    private PurchaseListener _purchaseListener;

    public AmazonPurchaseObserver(Context mCtx) {
        super(mCtx);
        _context = mCtx;
        _isSdkAvailable = false;
        _isInitializing = true;
        _transactionsRestoring = new ArrayList<TransactionData>();
        // Registration happens inside the constructor, so SDK callbacks may begin as soon as it
        // returns. The listener is attached afterwards by setPurchaseListener.
        PurchasingManager.registerObserver(this);
    }

    public void setPurchaseListener(PurchaseListener mPurchaseListener) {
        _purchaseListener = mPurchaseListener;
    }

    /**
     * Answers with the cached availability once initialization has finished. Before that it does
     * nothing, and the answer comes later from onSdkAvailable.
     */
    public void requestBillingSupported() {
        if (!_isInitializing) {
            _purchaseListener.onIsBillingSupportedResponse(_isSdkAvailable);
        }
    }
    //region Implements BasePurchasingObserver

    @Override
    public void onSdkAvailable(boolean isSkdAvailable) {
        _isInitializing = false;
        _isSdkAvailable = isSkdAvailable;

        if (_purchaseListener != null) {
            _purchaseListener.onIsBillingSupportedResponse(isSkdAvailable);
        }

        // The user id result reaches the listener through onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse mUserIdResponse) {
        String userId = mUserIdResponse.getUserId();
        boolean requestSuccessful = (mUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL);

        if (_purchaseListener != null) {
            _purchaseListener.onAmazonUserIdResponse(requestSuccessful, userId);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse mPurchase) {
        Log.w(TAG, "on purchase updates response : " + mPurchase);
        if (mPurchase.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            Set<Receipt> receipts = mPurchase.getReceipts();
            for (Receipt receipt : receipts) {
                // Subscription receipts are skipped. Every other receipt becomes a TransactionData
                // holding a JSON receipt with no signature.
                if (receipt.getItemType() != Item.ItemType.SUBSCRIPTION) {
                    String jsonString = receiptToJson(receipt, mPurchase.getUserId());
                    TransactionData data = new TransactionData();
                    data.setReceipJson(jsonString);
                    data.setSignature(null);
                    data.setApiVersion(null);

                    _transactionsRestoring.add(data);
                }
            }
            // When the SDK reports more pages, the next request continues from the returned
            // offset. The list is kept because only a BEGINNING offset clears it. On the last page
            // the listener gets a copy, so clearing the list afterwards does not empty what it
            // received.
            if (mPurchase.isMore()) {
                initiatePurchaseUpdatesRequest(mPurchase.getOffset());
            } else {
                // Without a listener the collected receipts stay in the list until the next
                // restore from the beginning.
                if (_purchaseListener != null) {
                    _purchaseListener.onRestoreAmazonResponse(new ArrayList<TransactionData>(_transactionsRestoring));
                    _transactionsRestoring.clear();
                }
            }
        } else {
            // A failed page reports failure without delivering receipts gathered from earlier
            // pages. Those receipts are dropped when the next restore starts from the beginning.
            if (_purchaseListener != null) {
                _purchaseListener.onRestoreAmazonResponseFailed();
            }
        }
    }

    @Override
    public void onItemDataResponse(ItemDataResponse mProductData) {
        Log.w("AmazonInApp", "on item data response");
        List<ItemData> itemDatas = itemDataResponseToList(mProductData);
        if (_purchaseListener != null) {
            _purchaseListener.onItemDataResponse(itemDatas);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse mPurchaseResponse) {
        Log.w(TAG, "onPurchaseResponse.");

        Log.d(TAG, mPurchaseResponse.getRequestId() + " : " + mPurchaseResponse.getPurchaseRequestStatus());

        if (mPurchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            Log.d(TAG, "Purchase successful status : " + mPurchaseResponse.getPurchaseRequestStatus().name() + ".");
            // Builds the receipt with the attributes saved under this request id as its payload,
            // and passes no signature.
            String receiptJson = responseToJson(mPurchaseResponse, true);
            _purchaseListener.onPurchaseAmazonResponse(mPurchaseResponse.getRequestId(), receiptJson, null);
        } else {
            Log.e(TAG, "Purchase failed status : " + mPurchaseResponse.getPurchaseRequestStatus().name() + ".");
            // The request id passed on is always an empty string, so the listener sees only the
            // user id and the status.
            _purchaseListener.onPurchaseAmazonError(mPurchaseResponse.getUserId(), "", mPurchaseResponse.getPurchaseRequestStatus());
        }
    }

    //endregion

    public String initiatePurchaseRequest(String sku, HashMap<String, String> attributes) {
        Log.w("AmazonInApp", "initiate purchase request");
        // The request id the SDK returns is the key for the saved attributes. onPurchaseResponse
        // looks them up by the response's request id.
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);

        if (attributes != null) {
            saveRequestPayload(requestId, new JSONObject(attributes));
        }

        return requestId;
    }

    public String initiatePurchaseUpdatesRequest(Offset offset) {
        Log.w("AmazonInApp", "initiate purchase updates request");

        // Only a restart from the beginning discards earlier receipts. Continuation calls from
        // onPurchaseUpdatesResponse keep adding to the same list.
        if (offset == Offset.BEGINNING) {
            _transactionsRestoring.clear();
        }

        return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }

    //region Private method

    private void saveRequestPayload(String requestId, JSONObject payload) {
        SharedPreferences prefs = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Concatenating with an empty string turns a null request id into the key "null". commit
        // writes the entry synchronously before returning.
        editor.putString("" + requestId, payload.toString());
        editor.commit();
    }

    private String receiptToJson(Receipt receipt, String currentUserId) {
        // Produces a flat JSON object with sessionID, purchaseToken, sku and store set to
        // amazonAppStore. Restored receipts never carry a payload.
        Map<String, String> info = new HashMap<String, String>();

        // The user's ID and the Receipt's purchase token
        info.put("sessionID", currentUserId);
        info.put("purchaseToken", receipt.getPurchaseToken());

        // The Item's SKU
        info.put("sku", receipt.getSku());
        info.put("store", "amazonAppStore");

        return new JSONObject(info).toString();
    }

    private String responseToJson(PurchaseResponse purchaseResponse, boolean addPayload) {
        // Unlike restored receipts, no sku key is written here. The payload carries the SKU when
        // AmazonInAppManager has added it to the attributes.
        Map<String, String> info = new HashMap<String, String>();

        // The user's ID and the Receipt's purchase token
        info.put("sessionID", purchaseResponse.getUserId());
        info.put("purchaseToken", purchaseResponse.getReceipt().getPurchaseToken());

        info.put("store", "amazonAppStore");

        // If the stored value is missing or not valid JSON there is no payload, and the receipt
        // goes without one.
        JSONObject savedPayload = retreiveRequestPayload(purchaseResponse.getRequestId());
        String payload = (savedPayload != null) ? savedPayload.toString() : null;

        if (payload != null && addPayload) {
            info.put("payload", payload);
        }

        return new JSONObject(info).toString();
    }

    private List<ItemData> itemDataResponseToList(ItemDataResponse productData) {

        // Produces one ItemData per entry, in the map's iteration order; an empty map yields an
        // empty list.
        Map<String, Item> items = productData.getItemData();
        List<ItemData> itemDatas = new ArrayList<ItemData>();

        for (String sku : items.keySet()) {
            itemDatas.add(amazonItemToItemData(items.get(sku)));
        }

        return itemDatas;
    }

    private ItemData amazonItemToItemData(Item amazonItem) {
        ItemData itemData = new ItemData(amazonItem.getSku());
        itemData.setTitle(amazonItem.getTitle());
        itemData.setDescription(amazonItem.getDescription());
        itemData.setPrice(amazonItem.getPrice());
        itemData.setIconUrl(amazonItem.getSmallIconUrl());

        return itemData;
    }

    private JSONObject retreiveRequestPayload(String requestId) {
        SharedPreferences prefs = _context.getSharedPreferences(AVE_PAYLOAD_SAVE, Context.MODE_PRIVATE);

        // An absent key yields the empty default. That fails to parse as JSON, so the method
        // returns null rather than an empty object.
        String payload = prefs.getString(requestId, "");

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    //endregion

    public interface PurchaseListener {
        /**
         * Called from onSdkAvailable and from requestBillingSupported, with the value passed to
         * onSdkAvailable.
         */
        void onIsBillingSupportedResponse(boolean isSupported);

        void onRestoreAmazonResponse(List<TransactionData> receiptJson);

        void onRestoreAmazonResponseFailed();

        void onItemDataResponse(List<ItemData> itemDatas);

        /**
         * The signature argument is always null from this observer.
         */
        void onPurchaseAmazonResponse(String requestId, String receiptJson, String signature);

        void onPurchaseAmazonError(String userId, String requestId, PurchaseResponse.PurchaseRequestStatus status);

        void onAmazonUserIdResponse(boolean isRequestSuccessful, String amazonUserId);
    }
}
