/*
 * Builds a category from a server map by reading both fields with an empty-string default.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * A category of issues. Keys: "id", "name".
 */
public class CategoryInfo {

    private String _id;

    private String _name;

    /**
     * @param map the category sent by the server, can be null
     */
    public CategoryInfo(HashMap<String, Object> map) {
        // A null map is swapped for an empty one, so both reads fall back to their empty-string
        // defaults instead of failing.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _name = CollectionsUtils.optStringFromMap(map, "name", "");
    }
}
