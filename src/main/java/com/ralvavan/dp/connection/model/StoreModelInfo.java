/*
 * Parses a store model map into an id, a locale and a list of StoreElementInfo, with one element
 * built for each entry of "elements". The list is created before the loop, so getElements never
 * returns null, even for a model sent without elements.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The model of the store front for a key and a locale. Keys: "id", "locale", "elements" (a list of
 * store elements).
 */
public class StoreModelInfo {

    private String _id;

    private String _locale;

    private List<StoreElementInfo> _elements;

    /**
     * @param map the store model sent by the server, can be null
     */
    public StoreModelInfo(HashMap<String, Object> map) {
        // A null model still gives an empty element list, and both strings read their empty
        // defaults.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _locale = CollectionsUtils.optStringFromMap(map, "locale", "");
        _elements = new ArrayList<StoreElementInfo>();
        for (HashMap<String, Object> element : CollectionsUtils.optHashMapListFromMap(map, "elements",
                new ArrayList<HashMap<String, Object>>())) {
            // Elements keep the order in which they were sent; their own index field is not used
            // to sort them.
            _elements.add(new StoreElementInfo(element));
        }
    }

    public String getId() {
        return _id;
    }

    public String getLocale() {
        return _locale;
    }

    public List<StoreElementInfo> getElements() {
        return _elements;
    }
}
