// Stand-in for Google Play's in-app billing service (the Play Store app's
// com.android.vending.billing service, which no registry serves). It answers unpaid: a purchase is
// not completed unless a test's own call to setPaying(true) makes it pay. Paid purchases are kept
// in the app's preferences and listed by getPurchases (restore). Each purchase is a JSON receipt
// with a signature made from its digest, since the stand-in holds no store key. The prices of the
// products are the stand-in's own list, as the store's console keeps them (getPrice; a test's
// call to setPrice changes one, as the console does).
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {

    private static final String PREFS_NAME = "GoogleBillingStandIn";
    private static final String PREFS_PURCHASES = "purchases";

    private static boolean sPaying = false;

    /** The products' prices by SKU: the server stand-in's priced issues and subscriptions. */
    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("net.grupovox.cbo.weekly.2", "€1.99");
        PRICES.put("net.grupovox.cbo.weekly.3", "€1.99");
        PRICES.put("net.grupovox.cbo.atlas.2", "€3.49");
        PRICES.put("net.grupovox.cbo.weekly.month", "€5.99");
        PRICES.put("net.grupovox.cbo.atlas.halfyear", "€17.99");
        PRICES.put("net.grupovox.cbo.atlas.year", "€29.99");
    }

    private final Context _context;

    public static InAppBillingService getInstance(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    private InAppBillingService(Context context) {
        _context = context;
    }

    /**
     * Test hook: true makes the next purchases paid, false (the default) leaves them not completed.
     */
    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    /**
     * Test hook: the store's console gives the product the new price.
     */
    public static void setPrice(String sku, String price) {
        PRICES.put(sku, price);
    }

    /**
     * Always true; the store answers with a response code that can report billing as unavailable.
     */
    public boolean isBillingSupported() {
        return true;
    }

    /**
     * @return the product's price, formatted as the store shows it, or null for an unknown SKU
     */
    public String getPrice(String sku) {
        return PRICES.get(sku);
    }

    /**
     * Buys a product.
     *
     * @return the purchase, or null when the purchase was not completed.
     */
    public Purchase buy(String sku, String itemType, String developerPayload) {
        if (!sPaying) {
            return null;
        }
        try {
            // No purchaseState field is written, though the store's purchase JSON carries one.
            JSONObject json = new JSONObject();
            json.put("orderId", UUID.randomUUID().toString());
            json.put("packageName", _context.getPackageName());
            json.put("productId", sku);
            json.put("itemType", itemType);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", developerPayload);
            Purchase purchase = new Purchase(json.toString());
            List<Purchase> purchases = getPurchases();
            purchases.add(purchase);
            JSONArray array = new JSONArray();
            for (Purchase p : purchases) {
                array.put(p.getOriginalJson());
            }
            prefs().edit().putString(PREFS_PURCHASES, array.toString()).commit();
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the purchases paid so far, oldest first.
     */
    public List<Purchase> getPurchases() {
        // Subscriptions never lapse here: every stored purchase is listed, whereas the store stops
        // listing a subscription once it has expired.
        List<Purchase> purchases = new ArrayList<Purchase>();
        try {
            JSONArray array = new JSONArray(prefs().getString(PREFS_PURCHASES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                purchases.add(new Purchase(array.getString(i)));
            }
        } catch (JSONException e) {
            purchases.clear();
        }
        return purchases;
    }

    private SharedPreferences prefs() {
        return _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class Purchase {

        private final String _originalJson;
        private final String _orderId;
        private final String _signature;

        Purchase(String originalJson) throws JSONException {
            _originalJson = originalJson;
            _orderId = new JSONObject(originalJson).getString("orderId");
            _signature = sign(originalJson);
        }

        public String getOrderId() {
            return _orderId;
        }

        public String getOriginalJson() {
            return _originalJson;
        }

        public String getSignature() {
            return _signature;
        }

        private static String sign(String json) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(Charset.forName("UTF-8")));
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
