// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served by
// Maven Central); see PurchasingManager for how the stand-in store answers.
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String _sku;
    private final Item.ItemType _itemType;
    private final String _purchaseToken;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken) {
        _sku = sku;
        _itemType = itemType;
        _purchaseToken = purchaseToken;
    }

    public String getSku() {
        return _sku;
    }

    public Item.ItemType getItemType() {
        return _itemType;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }
}
