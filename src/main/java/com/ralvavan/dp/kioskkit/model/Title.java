/*
 * ORMLite entity for a cached title, created from a TitleInfo with only its id and name. Its
 * issues and products are two foreign collections that ORMLite fills when the title is read from
 * the database, from the Issue and Product rows whose title column holds this id. The getters copy
 * them into new lists.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A title (a publication) in the kiosk's cache, with its issues and products.
 */
@DatabaseTable(tableName = Title.TABLE_NAME)
public class Title {

    public static final String TABLE_NAME = "title";
    public static final String ID = "id";
    public static final String NAME = "name";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    @DatabaseField(columnName = NAME)
    private String name;

    /**
     * Both collections rely on a foreign field named title, one in Issue and one in Product.
     */
    @ForeignCollectionField(foreignFieldName = "title")
    private ForeignCollection<Issue> issues;

    @ForeignCollectionField(foreignFieldName = "title")
    private ForeignCollection<Product> products;

    public Title() {
    }

    public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
        Title title = new Title();
        title.id = titleInfo.getId();
        title.name = titleInfo.getName();
        return title;
    }

    public String getId() {
        return this.id;
    }

    /**
     * @return the title's identifier, by which its issues name it
     */
    public String getBundleId() {
        // Returns the same value as getId: there is no separate bundle column.
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the cached issues of the title (none for a title not read from the cache)
     */
    public List<Issue> getIssues() {
        return this.issues == null ? new ArrayList<Issue>() : new ArrayList<Issue>(this.issues);
    }

    /**
     * @return the cached products of the title (none for a title not read from the cache)
     */
    public List<Product> getProducts() {
        return this.products == null ? new ArrayList<Product>() : new ArrayList<Product>(this.products);
    }
}
