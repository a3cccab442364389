/*
 * Holds the fields of one test product and turns them into the Gson JsonObject that
 * AmazonSDKTester stores under the product's SKU in the tester config file. The item type is fixed
 * at construction from InAppManager.INAPP_IS_CONSUMABLE, and the icon URL starts as a fixed
 * placeholder.
 */
package com.ralvavan.store.inapp.amazon;

import com.ralvavan.store.inapp.InAppManager;
import com.google.gson.JsonObject;

public class AmazonTesterItem {

    private static final String ITEM_TYPE_ENTITLED = "ENTITLED";
    private static final String ITEM_TYPE_CONSUMABLE = "CONSUMABLE";

    private String _id;
    private String _type;
    private float _price;
    private String _title;
    private String _description;
    private String _smallIconUrl;

    public AmazonTesterItem(String id, float price, String title, String description) {
        _smallIconUrl = "http://www.fake.url/";
        // The flag is read when the item is constructed, so a later change to it does not affect
        // items already built.
        _type = (InAppManager.INAPP_IS_CONSUMABLE) ? ITEM_TYPE_CONSUMABLE : ITEM_TYPE_ENTITLED;

        _id = id;
        _price = price;
        _title = title;
        _description = description;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        this._type = type;
    }

    public float getPrice() {
        return _price;
    }

    public void setPrice(float price) {
        this._price = price;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getSmallIconUrl() {
        return _smallIconUrl;
    }

    public void setSmallIconUrl(String smallIconUrl) {
        this._smallIconUrl = smallIconUrl;
    }

    /**
     * The id is not written into the object; instead it becomes the property name under which
     * AmazonSDKTester adds the object. A price of 0.00f is written as the number 0.0.
     */
    public JsonObject toJsonObject(){
        JsonObject object = new JsonObject();
        object.addProperty("itemType", _type);
        object.addProperty("price", Float.valueOf(_price));
        object.addProperty("title", _title);
        object.addProperty("description", _description);
        object.addProperty("smallIconUrl", _smallIconUrl);

        return object;
    }
}
