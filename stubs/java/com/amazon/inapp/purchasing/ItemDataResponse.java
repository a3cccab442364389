// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {

    private final Map<String, Item> _itemData;

    ItemDataResponse(Map<String, Item> itemData) {
        _itemData = itemData;
    }

    /**
     * @return the known items by SKU; unknown SKUs are left out.
     */
    public Map<String, Item> getItemData() {
        return _itemData;
    }
}
