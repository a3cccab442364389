/*
 * Base for annotation store settings: each constructor hands its input to the subclass's parse
 * method, which fills _metaData. _metaData is created by a field initializer before the
 * constructor body runs, so it already exists during the parse, while subclass fields do not yet.
 */
package com.ralvavan.dp.connection.annotation.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Settings of a distant annotation store, read from the "applicationSettings" metadata the server
 * sends. Subclasses parse their own entries; every entry they keep goes into the metadata map that
 * is handed to the reader.
 */
public abstract class AnnotationData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected HashMap<String, Object> _metaData = new HashMap<String, Object>();

    public AnnotationData() {
    }

    /**
     * @param json the annotation settings as a JSON object
     */
    public AnnotationData(String json) {
        parseAnnotationData(json);
    }

    /**
     * @param map the annotation settings
     */
    public AnnotationData(HashMap<String, Object> map) {
        parseAnnotationData(map);
    }

    /**
     * The parse methods are package-private, so subclasses must live in this package.
     */
    abstract void parseAnnotationData(String json);

    abstract void parseAnnotationData(HashMap<String, Object> map);

    /**
     * @return the settings handed to the reader's synchronization service.
     */
    public HashMap<String, Object> getMetaData() {
        return _metaData;
    }
}
