package com.ralvavan.dp.connection.education.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

public class EducationDataFactory {

    /**
     * Create the EducationData corresponding to the JSON given
     *
     * @param jsonEducation the JSON with the education data. Must have the "tincan-lrs" JSONObject.
     * @return a TincanData with data from the json, null otherwise
     */
    public static EducationData createEducationData(String jsonEducation) {

        EducationData educationData = null;
        // Returns null for null or empty input; text that is not a JSON object throws from
        // getAsJsonObject.
        if (!TextUtils.isEmpty(jsonEducation)) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonEducation).getAsJsonObject();
            Map results = JSONUtils.createMapFromJsonObject(jsonObject);
            if (results != null && results.get("tincan-lrs") != null) {
                // Only the "tincan-lrs" sub-object is passed on, and other top-level keys are
                // dropped.
                educationData = new TincanData((Map) results.get("tincan-lrs"));
            }
        }
        return educationData;
    }

}
