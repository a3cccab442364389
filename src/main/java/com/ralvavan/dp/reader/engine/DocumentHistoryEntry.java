package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The document a nested reader was opened from, with the states of the elements of the page it
 * was opened on (by element id), so they can be brought back when the nested reader closes.
 */
public class DocumentHistoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String documentPath;
    private HashMap<String, LayoutElementState> leStates = new HashMap<String, LayoutElementState>();

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public void addLEState(String layoutElementId, LayoutElementState state) {
        leStates.put(layoutElementId, state);
    }
}
