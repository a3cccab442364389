package com.ralvavan.dp.connection.education.model;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Tin Can LRS settings: endpoint, credentials and an enabled flag, with all other keys kept as
 * metadata.
 */
public class TincanData extends EducationData {

    public static final String TINCAN_ENDPOINT_PARAMS = "endpoint";
    public static final String TINCAN_USERNAME_PARAMS = "username";
    public static final String TINCAN_PASSWORD_PARAMS = "password";
    public static final String TINCAN_ENABLE_PARAMS = "enabled";

    protected String _userName, _password;
    protected boolean _enable;

    public TincanData() {
        super();
    }

    public TincanData(String json) {
        super(json);
    }

    public TincanData(Map map) {
        super(map);
    }

    @Override
    void parseEducationData(String json) {
        Map<String, Object> results = JSONUtils.createMapFromJsonObject(new JsonParser().parse(json).getAsJsonObject());
        parseEducationData(results);
    }

    @Override
    void parseEducationData(Map<String, Object> results) {
        // A null or empty map leaves the strings null and the flag false, instead of the ""
        // defaults used below.
        if (results != null && !results.isEmpty()) {
            // The endpoint field is inherited from EducationData, but the other three fields are
            // declared here.
            this._endpoint = CollectionsUtils.optStringFromMap(results, TINCAN_ENDPOINT_PARAMS, "");
            this._userName = CollectionsUtils.optStringFromMap(results, TINCAN_USERNAME_PARAMS, "");
            this._password = CollectionsUtils.optStringFromMap(results, TINCAN_PASSWORD_PARAMS, "");
            this._enable = CollectionsUtils.optBooleanFromMap(results, TINCAN_ENABLE_PARAMS, false);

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
        // The four named keys and null entries are kept out of the metadata map, so the password
        // is stored only in its own field.
        if (key != null && value != null && !key.equals(TINCAN_ENDPOINT_PARAMS) && !key.equals(TINCAN_USERNAME_PARAMS) && !key.equals(TINCAN_PASSWORD_PARAMS) && !key.equals(TINCAN_ENABLE_PARAMS)) {
            this._metaData.put(key, value);
        }
    }

    /**
     * @return a boolean indicating if the settings is enable
     */
    public boolean isEnable() {
        return this._enable;
    }

    /**
     * Sets the _enabled value
     *
     * @param enable the new _enabled value
     */
    public void setEnable(boolean enable) {
        this._enable = enable;
    }

    /**
     * @return the Tincan password
     */
    public String getPassword() {
        return this._password;
    }

    /**
     * Sets the password
     *
     * @param password the new password
     */
    public void setPassword(String password) {
        this._password = password;
    }

    /**
     * @return the username
     */
    public String getUserName() {
        return this._userName;
    }

    /**
     * Sets the username
     *
     * @param userName the new username
     */
    public void setUserName(String userName) {
        this._userName = userName;
    }
}
