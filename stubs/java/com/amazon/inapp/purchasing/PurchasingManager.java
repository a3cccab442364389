// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central). The stand-in store answers unpaid: a purchase is not completed (FAILED) unless a
// test's own call to setPaying(true) makes it pay. Paid entitlements are kept in the app's
// preferences and come back from a purchase updates (restore) request. When the Amazon SDK Tester
// app is installed the store runs in sandbox mode and its products are those of the tester's JSON
// file on external storage; outside sandbox mode the store knows no product data.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final String SDK_TESTER_PACKAGE = "com.amazon.mas.test";
    private static final String SDK_TESTER_FILE = "amazon.sdktester.json";
    private static final String PREFS_NAME = "AmazonPurchasingStandIn";
    private static final String PREFS_RECEIPTS = "receipts";
    private static final String PREFS_USER_ID = "userId";

    private static BasePurchasingObserver sObserver;
    private static boolean sPaying = false;

    private PurchasingManager() {
    }

    /**
     * Test hook: true makes the next purchases paid, false (the default) leaves them not completed.
     */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        final boolean sandbox = isSandboxMode(observer.getContext());
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(sandbox);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            final GetUserIdResponse response = new GetUserIdResponse(getUserId(observer.getContext()), GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL);
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onGetUserIdResponse(response);
                }
            });
        }
        return newRequestId();
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            Map<String, Item> items = new HashMap<String, Item>();
            Map<String, Item> catalogue = getCatalogue(observer.getContext());
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    items.put(sku, catalogue.get(sku));
                }
            }
            final ItemDataResponse response = new ItemDataResponse(items);
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onItemDataResponse(response);
                }
            });
        }
        return newRequestId();
    }

    /**
     * No purchase screen is shown: the answer is worked out here at once, and only its delivery
     * waits for the main thread. The Amazon store answers after the user has chosen in its own
     * purchase screen.
     */
    public static String initiatePurchaseRequest(String sku) {
        String requestId = newRequestId();
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            Context context = observer.getContext();
            Set<Receipt> owned = loadReceipts(context);
            PurchaseResponse.PurchaseRequestStatus status;
            Receipt receipt = null;
            // Outside sandbox mode every SKU is bought as an entitlement, whatever type the real
            // store's catalogue gives it, and no SKU is ever INVALID_SKU.
            Item.ItemType itemType = Item.ItemType.ENTITLED;
            if (isSandboxMode(context)) {
                Item item = getCatalogue(context).get(sku);
                itemType = item != null ? item.getItemType() : null;
            }
            if (itemType == null) {
                status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
            } else if (!sPaying) {
                status = PurchaseResponse.PurchaseRequestStatus.FAILED;
            } else if (itemType != Item.ItemType.CONSUMABLE && findReceipt(owned, sku) != null) {
                status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
            } else {
                status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
                receipt = new Receipt(sku, itemType, UUID.randomUUID().toString());
                if (itemType != Item.ItemType.CONSUMABLE) {
                    owned.add(receipt);
                    saveReceipts(context, owned);
                }
            }
            final PurchaseResponse response = new PurchaseResponse(requestId, getUserId(context), status, receipt);
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onPurchaseResponse(response);
                }
            });
        }
        return requestId;
    }

    /**
     * Answers all the owned entitlements and subscriptions in one page.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            Context context = observer.getContext();
            // The offset argument plays no part: every saved receipt comes back in one answer with
            // BEGINNING and isMore false. The Amazon store answers only what changed after the
            // given offset and may split the answer into pages.
            final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(getUserId(context),
                    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, loadReceipts(context), Offset.BEGINNING, false);
            post(new Runnable() {
                @Override
                public void run() {
                    observer.onPurchaseUpdatesResponse(response);
                }
            });
        }
        return newRequestId();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static boolean isSandboxMode(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SDK_TESTER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(PREFS_USER_ID, null);
        if (userId == null) {
            // A random id kept in the app's preferences, not the id of the Amazon account that the
            // real store answers with, so it changes whenever the app's data is cleared.
            userId = "user-" + UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_USER_ID, userId).commit();
        }
        return userId;
    }

    /**
     * The products of the SDK Tester's file in sandbox mode, else none.
     */
    private static Map<String, Item> getCatalogue(Context context) {
        Map<String, Item> items = new HashMap<String, Item>();
        File file = new File(Environment.getExternalStorageDirectory(), SDK_TESTER_FILE);
        if (!isSandboxMode(context) || !file.exists()) {
            return items;
        }
        try {
            JSONObject products = new JSONObject(readFile(file));
            Iterator<String> skus = products.keys();
            while (skus.hasNext()) {
                String sku = skus.next();
                JSONObject product = products.getJSONObject(sku);
                items.put(sku, new Item(sku,
                        Item.ItemType.valueOf(product.getString("itemType")),
                        product.optString("price"),
                        product.optString("title"),
                        product.optString("description"),
                        product.optString("smallIconUrl")));
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            items.clear();
        }
        return items;
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static Receipt findReceipt(Set<Receipt> receipts, String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) {
                return receipt;
            }
        }
        return null;
    }

    private static Set<Receipt> loadReceipts(Context context) {
        Set<Receipt> receipts = new HashSet<Receipt>();
        String saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_RECEIPTS, "[]");
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                receipts.add(new Receipt(o.getString("sku"), Item.ItemType.valueOf(o.getString("itemType")), o.getString("purchaseToken")));
            }
        } catch (JSONException e) {
            receipts.clear();
        }
        return receipts;
    }

    private static void saveReceipts(Context context, Set<Receipt> receipts) {
        JSONArray array = new JSONArray();
        try {
            for (Receipt receipt : receipts) {
                array.put(new JSONObject().put("sku", receipt.getSku()).put("itemType", receipt.getItemType().name()).put("purchaseToken", receipt.getPurchaseToken()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_RECEIPTS, array.toString()).commit();
    }
}
