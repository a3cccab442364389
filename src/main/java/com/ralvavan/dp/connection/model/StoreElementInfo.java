/*
 * Parses one store element map into three strings that default to empty and an int index, all set
 * once and returned by getters.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * An element of the store model: what it shows ("type", "targetId") and where ("index"). Keys:
 * "id", "type", "targetId", "index".
 */
public class StoreElementInfo {

    private String _id;

    private String _type;

    private String _targetId;

    private int _index;

    /**
     * @param map the element sent by the server, can be null
     */
    public StoreElementInfo(HashMap<String, Object> map) {
        // A null element gives empty strings and an index of 0.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _type = CollectionsUtils.optStringFromMap(map, "type", "");
        _targetId = CollectionsUtils.optStringFromMap(map, "targetId", "");
        // The index may be a number or numeric text, so "4" and 4.0 both give 4, and anything
        // unreadable gives 0.
        _index = (int) MapValues.optLong(map, "index", 0);
    }

    public String getId() {
        return _id;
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
