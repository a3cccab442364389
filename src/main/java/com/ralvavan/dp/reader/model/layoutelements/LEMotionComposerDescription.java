/*
 * Extends the web view description with a map of action lists keyed by id and a list of appearance
 * actions. Both are created empty and filled through their getters, which return the live
 * collections.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A motion composition in a web view: its action lists by id, and the actions run as it appears.
 */
public class LEMotionComposerDescription extends LEWebViewDescription {
    private static final long serialVersionUID = 1L;

    private Map<String, List<AveActionDescription>> compositionLists = new HashMap<String, List<AveActionDescription>>();
    private List<AveActionDescription> willAppearActions = new ArrayList<AveActionDescription>();

    public Map<String, List<AveActionDescription>> getCompositionLists() {
        return compositionLists;
    }

    public List<AveActionDescription> getWillAppearActions() {
        return willAppearActions;
    }

    /**
     * @return the action list of that id, or null.
     */
    public List<AveActionDescription> getCompositionList(String id) {
        // A plain HashMap lookup: an unknown id gives null, and a null id finds whatever list was
        // stored under the null key.
        return compositionLists.get(id);
    }
}
