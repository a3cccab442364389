/*
 * Holds four Cognito and AWS account settings read from annotation data, given either as a JSON
 * string or as an already parsed map. The string form of parseAnnotationData turns the JSON into a
 * HashMap and hands it to the map form, which fills the four fields and copies every entry into
 * the inherited _metaData map.
 */
package com.ralvavan.dp.connection.annotation.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class AmazonData extends AnnotationData {

    public static final String AMAZON_COGNITO_ROLE_AUTH_PARAMS = "cognitoRoleAuth";
    public static final String AMAZON_COGNITO_ROLE_UNAUTH_PARAMS = "cognitoRoleUnauth";
    public static final String AMAZON_AWS_ACCOUNT_ID_PARAMS = "AWSAccountID";
    public static final String AMAZON_COGNITO_POOL_ID_PARAMS = "cognitoPoolID";

    private String _roleAuth, _roleUnauth, _accountId, _poolId;

    public String get_roleAuth() {
        return this._roleAuth;
    }


    public String get_roleUnauth() {
        return this._roleUnauth;
    }

    public String get_accountId() {
        return this._accountId;
    }

    public String get_poolId() {
        return this._poolId;
    }

    public AmazonData() {
        super();
    }

    /**
     * Constructor
     *
     * @param json The annotation data in Json
     */
    public AmazonData(String json) {
        super(json);
    }

    /**
     * Constructor
     *
     * @param map the HashMap to parse
     */
    public AmazonData(HashMap map) {
        super(map);
    }

    @Override
    void parseAnnotationData(String json) {
        // Gson throws if the text is not valid JSON, and getAsJsonObject throws if the root is not
        // a JSON object.
        HashMap<String, Object> results = JSONUtils.createMapFromJsonObject(new JsonParser().parse(json).getAsJsonObject());
        parseAnnotationData(results);
    }

    @Override
    void parseAnnotationData(HashMap<String, Object> results) {
        // A null or empty map leaves all four fields as they were (null if never set) and adds
        // nothing to _metaData.
        if (results != null && !results.isEmpty()) {
            this._roleAuth = CollectionsUtils.optStringFromMap(results, AMAZON_COGNITO_ROLE_AUTH_PARAMS, "");
            this._roleUnauth = CollectionsUtils.optStringFromMap(results, AMAZON_COGNITO_ROLE_UNAUTH_PARAMS, "");
            this._accountId = CollectionsUtils.optStringFromMap(results, AMAZON_AWS_ACCOUNT_ID_PARAMS, "");
            this._poolId = CollectionsUtils.optStringFromMap(results, AMAZON_COGNITO_POOL_ID_PARAMS, "");

            // The four known keys are copied into _metaData as well, so they can be read from
            // either place.
            for (Map.Entry<String, Object> entry : results.entrySet()) {
                addMapEntry(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Add an entry to the map
     *
     * @param key   the key at the current entry
     * @param value the value at the current entry
     */
    private void addMapEntry(String key, Object value) {
        // A key that is already present has its value replaced.
        this._metaData.put(key, value);
    }
}
