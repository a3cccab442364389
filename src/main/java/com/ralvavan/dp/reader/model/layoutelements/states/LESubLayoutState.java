/*
 * Saves a sub-layout's state as a content index, a scroll point and a map of child states keyed by
 * element id. The scroll point and map are created with the object, so neither is null at start.
 * setScroll copies its argument. getScroll and getChildrenStates return the live objects, so
 * changes made through them change the saved state.
 */
package com.ralvavan.dp.reader.model.layoutelements.states;

import com.ralvavan.dp.reader.model.Constants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sub-layout's page, its scroll origin and the states of its children, by element id.
 */
public class LESubLayoutState extends LayoutElementState {
    private static final long serialVersionUID = 1L;

    private int contentIndex;
    /**
     * Starts as a new point rather than null, so getScroll never returns null unless a subclass
     * changes that.
     */
    private Constants.Point scroll = new Constants.Point();
    /**
     * LinkedHashMap keeps children in the order first added; adding an id again replaces its
     * earlier state in place.
     */
    private Map<String, LayoutElementState> childrenStates = new LinkedHashMap<String, LayoutElementState>();

    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public Constants.Point getScroll() {
        return scroll;
    }

    /**
     * Keeps a copy, so that later moves of the given point don't change the saved state.
     */
    public void setScroll(Constants.Point scroll) {
        // A null argument throws NullPointerException here, when scroll.x is read.
        this.scroll = new Constants.Point(scroll.x, scroll.y);
    }

    public Map<String, LayoutElementState> getChildrenStates() {
        return childrenStates;
    }

    public void addChildState(String elementId, LayoutElementState state) {
        childrenStates.put(elementId, state);
    }
}
