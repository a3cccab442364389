/*
 * Builds a featured item from a server entry and adds the key it was requested for; getters expose
 * the five values. All fields are set once in the constructor and are never changed afterwards.
 */
package com.ralvavan.dp.connection.model;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * A featured item of the store front, for a key ("phone", "tablet"...). Keys of an entry: "id",
 * "type", "targetId", "index".
 */
public class FeaturedItemInfo {

    private String _id;

    private String _key;

    private String _type;

    private String _targetId;

    private int _index;

    /**
     * @param context the context
     * @param key     the key the item was asked for
     * @param map     the entry sent by the server, can be null
     */
    public FeaturedItemInfo(Context context, String key, HashMap<String, Object> map) {
        // A null entry still gives empty strings and index 0, while the key is stored as usual.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        // The key is stored exactly as passed, even when it is null, because it comes from the
        // request and not from the entry.
        _key = key;
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _type = CollectionsUtils.optStringFromMap(map, "type", "");
        _targetId = CollectionsUtils.optStringFromMap(map, "targetId", "");
        // Numeric text is parsed as well as numbers, and a fractional value is truncated, so 2.9
        // or "2.9" gives 2.
        _index = (int) MapValues.optLong(map, "index", 0);
    }

    public String getId() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    public String getType() {
        return _type;
    }

    public String getTargetId() {
        return _targetId;
    }

    public int getIndex() {
        return _index;
    }
}
