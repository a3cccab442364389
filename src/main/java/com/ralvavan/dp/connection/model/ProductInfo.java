/*
 * Parses a product map into strings, a ProductKind and, when one is present, a nested list of
 * subscription products, each parsed recursively by this same constructor. The required strings
 * default to empty, while the type of issue and the subscription interval default to null, so null
 * marks a value that was not sent. All fields are set once and returned by getters.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.ProductKind;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A product sold for a title. Keys: "productId", "sku", "label", "kind" (issue, subscription),
 * "typeOfIssue", "subscriptionInterval", "subscriptionProducts" (a list of {"product": ...}).
 */
public class ProductInfo {

    private String _productId;

    private String _sku;

    private String _label;

    private ProductKind _kind;

    private String _typeOfIssue;

    private String _subscriptionInterval;

    private List<ProductInfo> _subscriptionProducts;

    /**
     * @param map the product sent by the server, can be null
     */
    public ProductInfo(HashMap<String, Object> map) {
        // A null map, as when a subscription entry has no "product", gives a product with every
        // field at its default.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _productId = CollectionsUtils.optStringFromMap(map, "productId", "");
        _sku = CollectionsUtils.optStringFromMap(map, "sku", "");
        _label = CollectionsUtils.optStringFromMap(map, "label", "");
        // The kind text defaults to empty; how an empty or unknown kind maps is left to
        // ProductKind.getProductKind.
        _kind = ProductKind.getProductKind(CollectionsUtils.optStringFromMap(map, "kind", ""));
        _typeOfIssue = CollectionsUtils.optStringFromMap(map, "typeOfIssue", null);
        _subscriptionInterval = CollectionsUtils.optStringFromMap(map, "subscriptionInterval", null);

        // The null default keeps _subscriptionProducts null when the key is missing, which sets
        // "no subscriptions sent" apart from an empty list.
        List<HashMap<String, Object>> subscriptions = CollectionsUtils.optHashMapListFromMap(map, "subscriptionProducts", null);
        if (subscriptions != null) {
            _subscriptionProducts = new ArrayList<ProductInfo>();
            for (HashMap<String, Object> subscription : subscriptions) {
                // Each entry wraps its product under "product"; a missing one gives a null map and
                // so a default ProductInfo, which means the list has exactly one element per
                // entry.
                _subscriptionProducts.add(new ProductInfo(CollectionsUtils.optHashMapFromMap(subscription, "product", null)));
            }
        }
    }

    public String getProductId() {
        return _productId;
    }

    public String getSku() {
        return _sku;
    }

    public String getLabel() {
        return _label;
    }

    public ProductKind getKind() {
        return _kind;
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    /**
     * @return the length of a subscription, null when the product is not one.
     */
    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    /**
     * @return the subscription products of this product, null when it has none.
     */
    public List<ProductInfo> getSubscriptionProducts() {
        return _subscriptionProducts;
    }
}
