/*
 * ORMLite entity for one cached product of a title, created from a ProductInfo by the static
 * factory and refreshed in place by updateProductFromProductInfo, which leaves the id, price,
 * family and subscribed flag untouched. Products link to each other through a self-referencing
 * foreign field: subscriptionFamily points at the family row and subscriptions is its inverse
 * collection. The kind is stored as its string form and converted back to ProductKind on read.
 * Families made up locally get ids from getAutoId, and compareTo orders products by label, then
 * id.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A product of a title in the kiosk's cache. A subscription family is a product whose
 * subscriptions are the products naming it as their family. Products are ordered by label, then
 * by id (the subscriptions' screen sorts its sections so).
 */
@DatabaseTable(tableName = Product.TABLE_NAME)
public class Product implements Comparable<Product> {

    public static final String TABLE_NAME = "product";
    public static final String ID = "id";
    public static final String IS_SUBSCRIBED = "isSubscribed";

    /**
     * Prefix of the ids of the subscription families made up here.
     */
    private static final String AUTO_ID_PREFIX = "auto";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Title title;

    @DatabaseField
    private String sku;

    @DatabaseField
    private String label;

    /**
     * A ProductKind's value.
     */
    @DatabaseField
    private String kind;

    @DatabaseField
    private String price;

    @DatabaseField
    private String typeOfIssue;

    @DatabaseField
    private String subscriptionInterval;

    @DatabaseField(columnName = IS_SUBSCRIBED)
    private boolean isSubscribed;

    /**
     * Self-reference: a subscription holds its family's row here, loaded whole on read because of
     * foreignAutoRefresh.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Product subscriptionFamily;

    /**
     * Inverse of subscriptionFamily: ORMLite fills it with the products whose family column holds
     * this product's id.
     */
    @ForeignCollectionField(foreignFieldName = "subscriptionFamily")
    private ForeignCollection<Product> subscriptions;

    public Product() {
    }

    public static Product getProductFromProductInfo(ProductInfo info, Title title) {
        Product product = new Product();
        // The id is set only here or through setId; updates never touch it, so a refreshed product
        // keeps its primary key.
        product.id = info.getProductId();
        product.updateProductFromProductInfo(info, title);
        return product;
    }

    /**
     * Sets what the server says of the product; the price, the family and the subscribed flag stay.
     */
    public void updateProductFromProductInfo(ProductInfo info, Title title) {
        this.title = title;
        this.sku = info.getSku();
        this.label = info.getLabel();
        // Stored as the string form of the ProductKind, which getKind converts back;
        // info.getKind() must be non-null here, since its string form is taken directly.
        this.kind = info.getKind().getProductKind();
        this.typeOfIssue = info.getTypeOfIssue();
        this.subscriptionInterval = info.getSubscriptionInterval();
    }

    /**
     * @return a new id for a subscription family made up here
     */
    public static String getAutoId() {
        // For example, the four-letter prefix followed by a random 36-character UUID gives a
        // 40-character id; each call returns a new id.
        return AUTO_ID_PREFIX + UUID.randomUUID().toString();
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Title getTitle() {
        return this.title;
    }

    public String getSku() {
        return this.sku;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ConnectionGlobals.ProductKind getKind() {
        return ConnectionGlobals.ProductKind.getProductKind(this.kind);
    }

    public void setKind(ConnectionGlobals.ProductKind kind) {
        this.kind = kind.getProductKind();
    }

    /**
     * @return the price the store gave for the SKU, null when none was given
     */
    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return the length of a subscription ("Unlimited" or null for a product that is not one)
     */
    public String getSubscriptionInterval() {
        return this.subscriptionInterval;
    }

    public boolean isSubscribed() {
        return this.isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.isSubscribed = subscribed;
    }

    public Product getSubscriptionFamily() {
        return this.subscriptionFamily;
    }

    public void setSubscriptionFamily(Product subscriptionFamily) {
        this.subscriptionFamily = subscriptionFamily;
    }

    /**
     * @return the cached products of this family (none for a product not read from the cache)
     */
    public List<Product> getSubscriptions() {
        // Returns a fresh copy on each call: adding to or removing from the list never changes the
        // cached collection.
        return this.subscriptions == null ? new ArrayList<Product>() : new ArrayList<Product>(this.subscriptions);
    }

    @Override
    public int compareTo(Product other) {
        // Null labels compare as empty, so they sort before any other label; the comparison is
        // case-sensitive, so "Zeta" sorts before "alpha".
        String label = this.label == null ? "" : this.label;
        String otherLabel = other.label == null ? "" : other.label;
        int result = label.compareTo(otherLabel);
        // Equal labels fall back to ids, with null also treated as empty: two "Monthly" products
        // with ids "p2" and "p1" sort p1 first.
        if (result == 0) {
            String id = this.id == null ? "" : this.id;
            result = id.compareTo(other.id == null ? "" : other.id);
        }
        return result;
    }
}
