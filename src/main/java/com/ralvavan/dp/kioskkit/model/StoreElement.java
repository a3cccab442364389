/*
 * ORMLite entity for one element of a cached store model, built from a StoreElementInfo and linked
 * to its StoreModel through the storeModel foreign field, which is what fills the model's elements
 * collection. All fields are set at construction and only read afterwards.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.StoreElementInfo;

/**
 * An element of the cached store model: what it shows (type, target id) and where (index).
 */
@DatabaseTable(tableName = StoreElement.TABLE_NAME)
public class StoreElement {

    public static final String TABLE_NAME = "storeelement";
    public static final String ID = "id";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    /**
     * Not auto-refreshed: an element read from the database holds a StoreModel with only its id
     * set.
     */
    @DatabaseField(foreign = true)
    private StoreModel storeModel;

    @DatabaseField
    private String type;

    @DatabaseField
    private String targetId;

    @DatabaseField
    private int index;

    public StoreElement() {
    }

    public StoreElement(StoreModel storeModel, StoreElementInfo info) {
        this.id = info.getId();
        this.storeModel = storeModel;
        this.type = info.getType();
        this.targetId = info.getTargetId();
        this.index = info.getIndex();
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public String getTargetId() {
        return this.targetId;
    }

    public int getIndex() {
        return this.index;
    }
}
