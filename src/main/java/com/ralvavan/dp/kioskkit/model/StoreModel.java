/*
 * ORMLite entity for a cached store front model, keyed by the id from its StoreModelInfo and
 * holding the locale. The constructor does not set its elements: they come from the StoreElement
 * rows whose storeModel column holds this id, once the model is read from the database.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.StoreModelInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached model of the store front, for a key and a locale.
 */
@DatabaseTable(tableName = StoreModel.TABLE_NAME)
public class StoreModel {

    public static final String TABLE_NAME = "storemodel";
    public static final String ID = "id";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    @DatabaseField
    private String locale;

    @ForeignCollectionField(foreignFieldName = "storeModel")
    private ForeignCollection<StoreElement> elements;

    public StoreModel() {
    }

    public StoreModel(StoreModelInfo info) {
        this.id = info.getId();
        this.locale = info.getLocale();
    }

    public String getId() {
        return this.id;
    }

    /**
     * @return the cached elements of the model (none for a model not read from the cache)
     */
    public List<StoreElement> getStoreElements() {
        // A new list on each call, so callers may modify it without touching the cached
        // collection.
        return this.elements == null ? new ArrayList<StoreElement>() : new ArrayList<StoreElement>(this.elements);
    }
}
