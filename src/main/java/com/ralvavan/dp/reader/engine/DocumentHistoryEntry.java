/*
 * Holds a document path, a ReaderLocation and a map of element states, filled through setters.
 * Being Serializable, it travels as an Intent extra, which ReaderActivity's finish reads to reopen
 * the earlier reader.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The document a nested reader was opened from, the page it was on and the states of that page's
 * elements (by element id), so it can be opened again there when the nested reader closes.
 */
public class DocumentHistoryEntry implements Serializable {
    /**
     * Fixed version id for Java serialization of entries carried in an Intent.
     */
    private static final long serialVersionUID = 1L;

    private String documentPath;
    private ReaderLocation location;
    private HashMap<String, LayoutElementState> leStates = new HashMap<String, LayoutElementState>();

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setLocation(ReaderLocation location) {
        this.location = location;
    }

    public ReaderLocation getLocation() {
        return location;
    }

    /**
     * A later state for the same element id replaces the earlier one; the map starts empty, never
     * null.
     */
    public void addLEState(String layoutElementId, LayoutElementState state) {
        leStates.put(layoutElementId, state);
    }
}
