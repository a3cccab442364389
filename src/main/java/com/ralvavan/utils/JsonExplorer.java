/*
 * Wraps a JSONObject built from text once, so later reads never throw. The parse error is
 * swallowed into an empty object.
 */
package com.ralvavan.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values from a JSON object text; a missing or malformed text reads as an empty object.
 */
public class JsonExplorer {

    private JSONObject _json;

    public JsonExplorer(String json) {
        try {
            _json = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            _json = new JSONObject();
        }
    }

    public String optString(String key, String defaultValue) {
        // A key present but holding JSON null gives the default, rather than a text form of null.
        return _json.has(key) && !_json.isNull(key) ? _json.optString(key, defaultValue) : defaultValue;
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return _json.optBoolean(key, defaultValue);
    }
}
