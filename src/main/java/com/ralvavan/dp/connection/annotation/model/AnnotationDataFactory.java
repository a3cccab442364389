package com.ralvavan.dp.connection.annotation.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDataFactory {

    /**
     * Create the AnnotationData corresponding to the JSON given
     *
     * @param jsonAnnotation the JSON with the annotation data. Must have the "amazon-dynamo" JSONObject.
     * @return an AmazonData with data from the json, null otherwise
     */
    public static AnnotationData createAnnotationData(String jsonAnnotation) {

        AnnotationData annotationData = null;
        // Returns null for null or empty input, but text that is not a JSON object throws instead
        // of returning null.
        if (!TextUtils.isEmpty(jsonAnnotation)) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonAnnotation).getAsJsonObject();
            Map results = JSONUtils.createMapFromJsonObject(jsonObject);
            if (results != null && results.get("amazon-dynamo") != null) {
                // The cast assumes that createMapFromJsonObject turns nested objects into HashMap;
                // any other type throws ClassCastException.
                annotationData = new AmazonData((HashMap) results.get("amazon-dynamo"));
            }
        }
        return annotationData;
    }

}
