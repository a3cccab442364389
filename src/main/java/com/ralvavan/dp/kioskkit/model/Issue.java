/*
 * ORMLite entity for one cached issue, built from a server IssueInfo by the static factory and
 * later enriched in place. The factory copies what the server reports and derives the available
 * flag; the store price, buying, read and read-date state are never set there and stay at their
 * defaults until their setters are called. The title is a foreign row refreshed on load, sources
 * are the Source rows pointing back at this issue, and metadata is stored as a JSON string that
 * getMetaDatas parses lazily into a transient map.
 */
package com.ralvavan.dp.kioskkit.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.Date;
import java.util.HashMap;

/**
 * An issue in the kiosk's cache: what the server said of it for the current user, its price in
 * the store, and what the user did with it here (reading, buying).
 */
@DatabaseTable(tableName = Issue.TABLE_NAME)
public class Issue {

    public static final String TABLE_NAME = "issue";
    /**
     * Public column names for the id, read and read-date columns, usable in queries on this table.
     */
    public static final String ID = "id";
    public static final String READ = "read";
    public static final String READ_DATE = "readDate";

    @DatabaseField(id = true, columnName = ID)
    private String id;

    /**
     * With foreignAutoRefresh, ORMLite loads the whole Title row whenever an issue is read, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Title title;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    @DatabaseField
    private String coverId;

    @DatabaseField
    private String sku;

    /**
     * Not part of IssueInfo: stays null until setPrice stores the price the store returned.
     */
    @DatabaseField
    private String price;

    @DatabaseField
    private boolean free;

    /**
     * The metadata, as JSON.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String metaDatas;

    @DatabaseField
    private Date publicationDate;

    /**
     * Neither this nor available has a setter, so outside ORMLite loading both reflect the
     * IssueInfo the issue was built from.
     */
    @DatabaseField
    private ConnectionGlobals.IssueAvailability availability;

    /**
     * True when the issue is ready for sale.
     */
    @DatabaseField
    private boolean available;

    @DatabaseField
    private boolean acquired;

    @DatabaseField
    private boolean acquirableViaSubscription;

    @DatabaseField
    private boolean inLibrary;

    /**
     * Local state: the factory never sets it, so a freshly built issue is not buying.
     */
    @DatabaseField
    private boolean buying;

    @DatabaseField(columnName = READ)
    private boolean read;

    @DatabaseField(columnName = READ_DATE)
    private Date readDate;

    /**
     * Inverse of Source.issue: ORMLite fills it with the Source rows whose issue column holds this
     * issue's id.
     */
    @ForeignCollectionField(foreignFieldName = "issue")
    private ForeignCollection<Source> sources;

    /**
     * Transient and never stored: a parse cache of metaDatas, filled on the first getMetaDatas
     * call.
     */
    private transient HashMap<String, Object> metaDatasMap;

    public Issue() {
    }

    /**
     * @param gson turns the metadata into the JSON kept in the cache
     * @return the issue of the info, in the title (which may be null), or null for no info
     */
    public static Issue getIssueFromIssueInfo(IssueInfo issueInfo, Title title, Gson gson) {
        // A null info yields null rather than an empty issue.
        if (issueInfo == null) {
            return null;
        }
        Issue issue = new Issue();
        issue.id = issueInfo.getId();
        issue.title = title;
        issue.name = issueInfo.getName();
        issue.description = issueInfo.getDescription();
        issue.coverId = issueInfo.getCoverId();
        issue.sku = issueInfo.getSku();
        issue.free = issueInfo.isFree();
        // Serialized with the caller's Gson, while getMetaDatas parses it back with a new default
        // Gson.
        issue.metaDatas = gson.toJson(issueInfo.getMetaDatas());
        issue.publicationDate = issueInfo.getPublicationDate();
        issue.availability = issueInfo.getAvailability();
        // For example, an availability of ReadyForSale gives available true; any other value, or
        // null, gives false.
        issue.available = issueInfo.getAvailability() == ConnectionGlobals.IssueAvailability.ReadyForSale;
        issue.acquired = issueInfo.isAcquired();
        issue.acquirableViaSubscription = issueInfo.isAcquirableViaSubscription();
        issue.inLibrary = issueInfo.isInLibrary();
        return issue;
    }

    public String getId() {
        return this.id;
    }

    public Title getTitle() {
        return this.title;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * @return the image id of the cover
     */
    public String getCoverId() {
        return this.coverId;
    }

    /**
     * @return the store SKU, empty when the issue is free
     */
    public String getSku() {
        return this.sku;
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

    public boolean isFree() {
        return this.free;
    }

    public HashMap<String, Object> getMetaDatas() {
        // Parsed once: later calls return the same map instance, so changes a caller makes to it
        // show in later calls but never reach the stored JSON. A null metaDatas keeps returning
        // null.
        if (this.metaDatasMap == null && this.metaDatas != null) {
            this.metaDatasMap = new Gson().fromJson(this.metaDatas, new TypeToken<HashMap<String, Object>>() {
            }.getType());
        }
        return this.metaDatasMap;
    }

    public Date getPublicationDate() {
        return this.publicationDate;
    }

    public ConnectionGlobals.IssueAvailability getAvailability() {
        return this.availability;
    }

    public boolean isAcquired() {
        return this.acquired;
    }

    public void setAcquired(boolean acquired) {
        this.acquired = acquired;
    }

    public boolean isAcquirableViaSubscription() {
        return this.acquirableViaSubscription;
    }

    public void setInLibrary(boolean inLibrary) {
        this.inLibrary = inLibrary;
    }

    /**
     * @return true while the issue is being bought in the store
     */
    public boolean isBuying() {
        return this.buying;
    }

    public void setBuying(boolean buying) {
        this.buying = buying;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getReadDate() {
        return this.readDate;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    /**
     * @return the cached sources, null for an issue not read from the cache nor given a collection
     */
    public ForeignCollection<Source> getForeignSources() {
        return this.sources;
    }
}
