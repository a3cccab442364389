/*
 * Turns one featured entry map into three strings, each with an empty default, and an int index
 * that is read through MapValues.
 */
package com.ralvavan.dp.connection.model;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * A featured item of the store front, kept as JSON in the preferences by its fields (deprecated
 * form of FeaturedItemInfo). Keys of an entry: "id", "type", "targetId", "index".
 */
public class FeaturedItem {

    private String _id;

    private String _type;

    private String _targetId;

    private int _index;

    /**
     * @param context the context
     * @param map     the entry sent by the server, can be null
     */
    public FeaturedItem(Context context, HashMap<String, Object> map) {
        // A null entry becomes an empty map, so every field takes its default.
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        _id = CollectionsUtils.optStringFromMap(map, "id", "");
        _type = CollectionsUtils.optStringFromMap(map, "type", "");
        _targetId = CollectionsUtils.optStringFromMap(map, "targetId", "");
        // MapValues accepts a number or its text, so "3" and 3.0 both give 3; a missing or
        // unparseable value gives 0, and the long is then narrowed to int.
        _index = (int) MapValues.optLong(map, "index", 0);
    }
}
