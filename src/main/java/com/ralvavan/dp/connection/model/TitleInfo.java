/*
 * Parses a title map into an id, a name, a bundle id and a list of ProductInfo, with one product
 * for each entry of "products", each unwrapped from its "product" key. IssueInfo builds a title
 * from a nested "title" map and passes on its package name.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A title (a publication) and its products. Keys: "id", "name", "bundleId", "products" (a list of
 * {"product": ...}).
 */
public class TitleInfo {

    private String _id;

    private String _name;

    private String _bundleId;

    private List<ProductInfo> _products;

    /**
     * @param map         the title sent by the server, can be null
     * @param packageName the application's package, the bundle id of a title that has none
     */
    public TitleInfo(HashMap<String, Object> map, String packageName) {
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _name = CollectionsUtils.optStringFromMap(map, "name", "");
        // The package name is the default, so a title without its own bundle id is credited to the
        // calling application.
        _bundleId = CollectionsUtils.optStringFromMap(map, "bundleId", packageName);

        _products = new ArrayList<ProductInfo>();
        List<HashMap<String, Object>> products = CollectionsUtils.optHashMapListFromMap(map, "products",
                new ArrayList<HashMap<String, Object>>());
        for (HashMap<String, Object> product : products) {
            // An entry without a "product" map still adds a ProductInfo with every field at its
            // default, so the list length always equals the number of entries.
            _products.add(new ProductInfo(CollectionsUtils.optHashMapFromMap(product, "product", null)));
        }
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getBundleId() {
        return _bundleId;
    }

    public List<ProductInfo> getProducts() {
        return _products;
    }
}
