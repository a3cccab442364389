/*
 * Describes one reader of the document. Its id and type are fixed at construction, and its engine
 * and file details are set afterwards. Links are kept per target reader as a map from source id to
 * target id. addLink makes a reader's inner map on its first link, and getLinks hands out that
 * live map, or null when no link to that reader was added.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One of the document's readers (the page reader, an HTML reflow reader …), with the links from
 * its scenes to the targets of the other readers.
 */
public class Reader implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private boolean startReader;
    private int engineType;
    private String engineName;
    private String documentFileName;
    private String templateName;
    /**
     * Outer key: the target reader's id; inner map: source id to target id.
     */
    private Map<String, Map<String, String>> links = new HashMap<String, Map<String, String>>();

    public Reader(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isStartReader() {
        return startReader;
    }

    public void setStartReader(boolean startReader) {
        this.startReader = startReader;
    }

    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }

    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public String getDocumentFileName() {
        return documentFileName;
    }

    public void setDocumentFileName(String documentFileName) {
        this.documentFileName = documentFileName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * @return this reader's links (source id → target id) into the reader readerId, or null.
     */
    public Map<String, String> getLinks(String readerId) {
        return links.get(readerId);
    }

    public void addLink(String readerId, String sourceId, String targetId) {
        Map<String, String> readerLinks = links.get(readerId);
        if (readerLinks == null) {
            readerLinks = new HashMap<String, String>();
            links.put(readerId, readerLinks);
        }
        // A second link from the same source replaces the first, so each source has at most one
        // target per reader.
        readerLinks.put(sourceId, targetId);
    }
}
