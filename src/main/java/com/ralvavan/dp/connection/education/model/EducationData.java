/*
 * Base for learning record store settings: each constructor calls the subclass's parse method,
 * which sets _endpoint and may fill _metaData. The parse runs inside this constructor, before any
 * subclass field initializer, so the parse should store its results only in the fields declared
 * here.
 */
package com.ralvavan.dp.connection.education.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a learning record store, read from the "applicationSettings" metadata the server
 * sends. Subclasses parse their own entries.
 */
public abstract class EducationData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String _endpoint;

    protected HashMap<String, Object> _metaData = new HashMap<String, Object>();

    public EducationData() {
    }

    /**
     * @param json the education settings as a JSON object
     */
    public EducationData(String json) {
        parseEducationData(json);
    }

    /**
     * @param map the education settings
     */
    public EducationData(Map<String, Object> map) {
        parseEducationData(map);
    }

    abstract void parseEducationData(String json);

    /**
     * The parse methods are package-private, so subclasses must live in this package.
     */
    abstract void parseEducationData(Map<String, Object> map);

    /**
     * @return the URL of the learning record store.
     */
    public String getEndpoint() {
        return _endpoint;
    }
}
