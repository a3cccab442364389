/*
 * Parses one issue map into typed fields: strings with empty defaults, booleans that default to
 * false, a date built from seconds, an availability, a metadata map, an optional nested TitleInfo
 * and a list of SourceInfo. The package name is passed down, so a nested title or source with no
 * bundle or application id of its own gets the application's. Sources may arrive as one map or as
 * a list, and both shapes end up in the same list. The getters return the stored objects
 * themselves, so the date, the metadata map and the source list are shared with callers.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An issue of a title, as the server sends it for the current user. Keys: "id", "titleId", "name",
 * "description", "sku" (empty for a free issue), "free", "coverId", "publicationDate" (seconds),
 * "availability" (an IssueAvailability filter code), "acquired", "inLibrary",
 * "acquirableViaSubscription", "metadata" (an object), "title" (a title, optional) and "sources" (a
 * list of sources, or one source).
 */
public class IssueInfo {

    private String _id;

    private String _titleBundleId;

    private String _name;

    private String _description;

    private String _sku;

    private boolean _free;

    private String _coverId;

    private Date _publicationDate;

    private IssueAvailability _availability;

    private boolean _acquired;

    private boolean _inLibrary;

    private boolean _acquirableViaSubscription;

    private HashMap<String, Object> _metaDatas;

    private TitleInfo _titleInfo;

    private List<SourceInfo> _sourceInfos;

    /**
     * @param map         the issue sent by the server, can be null
     * @param packageName the application's package, the application id of the sources that name
     *                    none
     */
    @SuppressWarnings("unchecked")
    public IssueInfo(HashMap<String, Object> map, String packageName) {
        // A null map is swapped for an empty one, so the issue takes every default and has an
        // empty source list.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _titleBundleId = CollectionsUtils.optStringFromMap(map, "titleId", "");
        _name = CollectionsUtils.optStringFromMap(map, "name", "");
        _description = CollectionsUtils.optStringFromMap(map, "description", "");
        _sku = CollectionsUtils.optStringFromMap(map, "sku", "");
        _free = CollectionsUtils.optBooleanFromMap(map, "free", false);
        _coverId = CollectionsUtils.optStringFromMap(map, "coverId", "");
        // Seconds are multiplied by 1000 to give the milliseconds Date expects, so 1500000000
        // becomes 1500000000000 ms; a missing value gives 0, which is the epoch.
        _publicationDate = new Date(MapValues.optLong(map, "publicationDate", 0) * 1000);
        // The default is ReadyForSale's own filter code, so a missing availability is looked up as
        // that code; the long is narrowed to int before the lookup.
        _availability = IssueAvailability.getIssueAvailability((int) MapValues.optLong(map, "availability",
                IssueAvailability.ReadyForSale.getFilterCode()));
        _acquired = CollectionsUtils.optBooleanFromMap(map, "acquired", false);
        _inLibrary = CollectionsUtils.optBooleanFromMap(map, "inLibrary", false);
        _acquirableViaSubscription = CollectionsUtils.optBooleanFromMap(map, "acquirableViaSubscription", false);
        // The default is a new empty map created for each issue, so issues never share a default
        // metadata map.
        _metaDatas = CollectionsUtils.optHashMapFromMap(map, "metadata", new HashMap<String, Object>());

        // The title is optional: with a null default, a missing title leaves _titleInfo null
        // instead of producing an empty TitleInfo.
        HashMap<String, Object> titleMap = CollectionsUtils.optHashMapFromMap(map, "title", null);
        _titleInfo = titleMap != null ? new TitleInfo(titleMap, packageName) : null;

        _sourceInfos = new ArrayList<SourceInfo>();
        Object sources = map.get("sources");
        // A single map is tested first, because one source may be sent as an object instead of a
        // list.
        if (sources instanceof HashMap) {
            addSourceInfo((HashMap<String, Object>) sources, packageName);
        } else if (sources != null) {
            for (HashMap<String, Object> source : CollectionsUtils.optHashMapListFromMap(map, "sources",
                    new ArrayList<HashMap<String, Object>>())) {
                addSourceInfo(source, packageName);
            }
        }
    }

    /**
     * A source's own "applicationId" takes precedence, and the package name is only the fallback.
     * The issue's _id, already set in the constructor, feeds each source's id, so sources must be
     * added after _id is read.
     */
    private void addSourceInfo(HashMap<String, Object> source, String packageName) {
        String applicationId = CollectionsUtils.optStringFromMap(source, "applicationId", packageName);
        _sourceInfos.add(new SourceInfo(source, applicationId, _id));
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the id of the issue's title.
     */
    public String getTitleBundleId() {
        return _titleBundleId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * @return the store SKU of the issue, empty when it is free.
     */
    public String getSku() {
        return _sku;
    }

    public boolean isFree() {
        return _free;
    }

    /**
     * @return the image id of the cover.
     */
    public String getCoverId() {
        return _coverId;
    }

    public Date getPublicationDate() {
        return _publicationDate;
    }

    public IssueAvailability getAvailability() {
        return _availability;
    }

    /**
     * @return <code>true</code> when the current user owns the issue.
     */
    public boolean isAcquired() {
        return _acquired;
    }

    /**
     * @return <code>true</code> when the issue is shown in the current user's library.
     */
    public boolean isInLibrary() {
        return _inLibrary;
    }

    public boolean isAcquirableViaSubscription() {
        return _acquirableViaSubscription;
    }

    public HashMap<String, Object> getMetaDatas() {
        return _metaDatas;
    }

    /**
     * @return the title sent with the issue, null when none was sent.
     */
    public TitleInfo getTitleInfo() {
        return _titleInfo;
    }

    /**
     * @return the sources of the issue (a list the caller may change).
     */
    public List<SourceInfo> getSourceInfos() {
        return _sourceInfos;
    }
}
