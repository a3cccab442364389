/*
 * Holds one store product. Only the SKU is fixed at construction; the other fields are set as the
 * store provides them, and GoogleInAppManager fills in only the price, leaving the rest null.
 */
package com.ralvavan.store.inapp.model;

/**
 * A product as the store describes it: SKU, title, description, price and icon URL.
 */
public class ItemData {

    private String _sku;
    private String _title;
    private String _description;
    private String _price;
    private String _iconUrl;

    public ItemData(String sku) {
        _sku = sku;
    }

    public String getSku() {
        return _sku;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public String getIconUrl() {
        return _iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        _iconUrl = iconUrl;
    }
}
