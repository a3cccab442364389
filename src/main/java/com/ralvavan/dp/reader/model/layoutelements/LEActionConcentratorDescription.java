/*
 * A layout element that stores named action lists in a map; getAveActionsList is the lookup by
 * key.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An invisible element holding action lists by key; a generic action names the list to run.
 */
public class LEActionConcentratorDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * A HashMap: keys are unordered, and a second list put under the same key replaces the first.
     */
    private Map<String, List<AveActionDescription>> aveActionsLists = new HashMap<String, List<AveActionDescription>>();

    public Map<String, List<AveActionDescription>> getAveActionsLists() {
        return aveActionsLists;
    }

    /**
     * @return the actions of that key, or null.
     */
    public List<AveActionDescription> getAveActionsList(String key) {
        return aveActionsLists.get(key);
    }
}
