/*
 * A singleton that links the in-app store and the cache. Each public update call passes its SKUs
 * to retrievePrices, which asks the KioskKitController for prices. On a successful, non-empty
 * answer it builds a SKU-to-price map and runs the caller's PricesHandler on a background task.
 * The issue handler writes the prices onto the matching cached issues and notifies the issue list;
 * the product handler looks up each SKU and saves the products it finds.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the store's prices of the cached issues and products: it asks the in-app store the prices
 * of SKUs and saves them on the issues and products of those SKUs.
 */
public final class KioskKitProductController {

    private static KioskKitProductController instance;

    private KioskKitProductController() {
    }

    /**
     * The instance is created on the first call, and synchronized keeps two threads from creating
     * two of them.
     */
    public static synchronized KioskKitProductController getInstance() {
        if (instance == null) {
            instance = new KioskKitProductController();
        }
        return instance;
    }

    /**
     * Asks the store the prices of the SKUs and saves them on the cached issues of those SKUs.
     */
    public void updatePricesForIssues(Context context, Set<String> skus) {
        final KioskKitController controller = KioskKitController.getInstance(context);
        retrievePrices(controller, skus, new PricesHandler() {
            @Override
            public void savePrices(HashMap<String, String> pricesBySku) {
                // Only the SKUs the store priced are queried, so an issue whose SKU got no answer
                // keeps the price it had.
                List<Issue> issues = controller.getIssuesWithSkus(pricesBySku.keySet());
                for (Issue issue : issues) {
                    issue.setPrice(pricesBySku.get(issue.getSku()));
                }
                controller.saveIssues(issues);
                // the shelf reads the issues again, with their prices
                controller.notifyIssueListUpdated();
            }
        });
    }

    /**
     * Asks the store the prices of the SKUs and saves them on the cached products of those SKUs.
     */
    public void updatePricesForProducts(Context context, Set<String> skus) {
        final KioskKitController controller = KioskKitController.getInstance(context);
        retrievePrices(controller, skus, new PricesHandler() {
            @Override
            public void savePrices(HashMap<String, String> pricesBySku) {
                List<Product> products = new ArrayList<Product>();
                // Each SKU is looked up on its own and SKUs with no cached product are skipped, so
                // the saved list may be shorter than the map, or even empty.
                for (String sku : pricesBySku.keySet()) {
                    Product product = controller.getProductWithSku(sku);
                    if (product != null) {
                        product.setPrice(pricesBySku.get(sku));
                        products.add(product);
                    }
                }
                controller.saveProducts(products, true);
            }
        });
    }

    /**
     * @return the price to show for the issue: the one the store gave
     */
    public String getFormatedPriceForIssue(Context context, Issue issue) {
        // The context is not read; the value is the issue's stored price as it stands, with no
        // formatting here.
        return issue.getPrice();
    }

    /**
     * The step for one call that writes a SKU-to-price map into the cache; retrievePrices runs it
     * off the main thread.
     */
    private interface PricesHandler {
        void savePrices(HashMap<String, String> pricesBySku);
    }

    private void retrievePrices(KioskKitController controller, Set<String> skus, final PricesHandler handler) {
        // Nothing is requested for a null controller or for a null or empty SKU set, and the
        // handler then never runs.
        if (controller == null || skus == null || skus.isEmpty()) {
            return;
        }
        // The SKUs are copied into a new set, so later changes to the caller's set do not reach
        // the request.
        controller.retrievePrice(new HashSet<String>(skus), new KioskKitRetrievePriceListener() {
            @Override
            public void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error) {
                // Any error type other than NoError, or an empty answer, ends the flow silently:
                // the cache is left unchanged and no caller is told.
                if (error.getType() != ConnectionError.ConnectionErrorType.NoError || itemDatas == null || itemDatas.isEmpty()) {
                    return;
                }
                final HashMap<String, String> pricesBySku = new HashMap<String, String>();
                for (ItemData itemData : itemDatas) {
                    // When two items share a SKU, the later item's price wins.
                    pricesBySku.put(itemData.getSku(), itemData.getPrice());
                }
                // the cache is not written on the main thread
                new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        handler.savePrices(pricesBySku);
                        return null;
                    }
                }.submit();
            }
        });
    }
}
