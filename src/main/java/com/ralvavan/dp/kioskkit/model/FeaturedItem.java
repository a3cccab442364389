/*
 * ORMLite entity mapping one featured store-front item to the featureditem table. The info
 * constructor copies every column from a FeaturedItemInfo received from the connection layer,
 * while the no-argument constructor is the one ORMLite uses when it reads rows back. The id column
 * is the primary key, and all fields are read-only once built.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

/**
 * A cached featured item of the store front, for a key ("phone", "tablet"...).
 */
@DatabaseTable(tableName = FeaturedItem.TABLE_NAME)
public class FeaturedItem {

    /**
     * Table and column names are public constants so DAO queries on this table can use them
     * instead of literals.
     */
    public static final String TABLE_NAME = "featureditem";
    public static final String ID = "id";
    public static final String KEY = "key";
    public static final String INDEX = "index";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    @DatabaseField(columnName = KEY)
    private String key;

    @DatabaseField
    private String type;

    @DatabaseField
    private String targetId;

    @DatabaseField(columnName = INDEX)
    private int index;

    public FeaturedItem() {
    }

    public FeaturedItem(FeaturedItemInfo info) {
        this.id = info.getId();
        this.key = info.getKey();
        this.type = info.getType();
        this.targetId = info.getTargetId();
        this.index = info.getIndex();
    }

    public String getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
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
