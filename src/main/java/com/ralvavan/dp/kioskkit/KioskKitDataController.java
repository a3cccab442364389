/*
 * Opens the kiosk's SQLite cache through OrmLite's open helper and creates one table per model
 * class on first open. It hands out DAOs that are built on first use and share the helper's
 * connection source. Schema changes go through DATABASE_VERSION: raising it makes onUpgrade drop
 * every table and create them again, so all cached rows are lost.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;

import java.sql.SQLException;

/**
 * The kiosk's cache: an SQLite database of the titles, issues, products, sources, store model and
 * featured items, with a DAO for each. A change of version drops the cache and makes it anew.
 */
class KioskKitDataController extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "kioskkit.db";
    /**
     * Raising this number is the only way shown to apply a table change to existing installs, and
     * onUpgrade then deletes all cached rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Tables are created and dropped in this order; a model class added to the cache must be
     * listed here, or it gets no table.
     */
    private static final Class<?>[] TABLES = {Title.class, Issue.class, Product.class, Source.class, StoreModel.class,
            StoreElement.class, FeaturedItem.class};

    private IssueDao issueDao;
    private SuperDao<Title, String> titleDao;
    private SuperDao<Product, String> productDao;
    private SuperDao<Source, String> sourceDao;
    private SuperDao<StoreModel, String> storeModelDao;
    private SuperDao<StoreElement, String> storeElementDao;
    private SuperDao<FeaturedItem, String> featuredItemDao;

    KioskKitDataController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists makes a repeated call harmless, and onUpgrade relies on
                // this when it calls onCreate after its drops.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped because these callbacks cannot throw it, so a
            // failure propagates to whoever opened the database.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, for example for a table that does not exist, so an
                // upgrade from a schema lacking a table still completes.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Creation runs only after every table is dropped, so the new schema comes entirely from
        // the current model classes.
        onCreate(database, connectionSource);
    }

    /**
     * Each DAO is built on first request and then reused, and synchronized keeps two threads from
     * building two instances; the issue DAO is the IssueDao subclass, which adds the batch update
     * by id.
     */
    synchronized IssueDao getIssueDao() {
        if (this.issueDao == null) {
            this.issueDao = new IssueDao(getConnectionSource());
        }
        return this.issueDao;
    }

    /**
     * The remaining getters follow the same lazy, synchronized pattern with a plain SuperDao for
     * their model class.
     */
    synchronized SuperDao<Title, String> getTitleDao() {
        if (this.titleDao == null) {
            this.titleDao = new SuperDao<Title, String>(getConnectionSource(), Title.class);
        }
        return this.titleDao;
    }

    synchronized SuperDao<Product, String> getProductDao() {
        if (this.productDao == null) {
            this.productDao = new SuperDao<Product, String>(getConnectionSource(), Product.class);
        }
        return this.productDao;
    }

    synchronized SuperDao<Source, String> getSourceDao() {
        if (this.sourceDao == null) {
            this.sourceDao = new SuperDao<Source, String>(getConnectionSource(), Source.class);
        }
        return this.sourceDao;
    }

    synchronized SuperDao<StoreModel, String> getStoreModelDao() {
        if (this.storeModelDao == null) {
            this.storeModelDao = new SuperDao<StoreModel, String>(getConnectionSource(), StoreModel.class);
        }
        return this.storeModelDao;
    }

    synchronized SuperDao<StoreElement, String> getStoreElementDao() {
        if (this.storeElementDao == null) {
            this.storeElementDao = new SuperDao<StoreElement, String>(getConnectionSource(), StoreElement.class);
        }
        return this.storeElementDao;
    }

    synchronized SuperDao<FeaturedItem, String> getFeaturedItemDao() {
        if (this.featuredItemDao == null) {
            this.featuredItemDao = new SuperDao<FeaturedItem, String>(getConnectionSource(), FeaturedItem.class);
        }
        return this.featuredItemDao;
    }
}
