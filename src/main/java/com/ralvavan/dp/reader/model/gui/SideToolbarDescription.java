/*
 * A serializable list of side-toolbar item codes.
 */
package com.ralvavan.dp.reader.model.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar on the side of the reader, shown instead of the menu bar: its items, by code as the
 * menu bar's.
 */
public class SideToolbarDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Integer> items = new ArrayList<Integer>();

    /**
     * Returns the live list; items are added to it directly.
     */
    public List<Integer> getItems() {
        return items;
    }
}
