/*
 * Serializable description of the menu bar, with item codes held in an ordered list and the codes
 * the reader checks defined as constants; getDefaultPDFMenubar builds the fallback bar.
 */
package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.AVEDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar: its items, by code (2 guided navigation, 11 bookmark toggle, 12 notes, 13
 * bookmarks list …), its height in dp and background colour.
 */
public class MenuBarDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ITEM_GUIDED_NAVIGATION = 2;
    public static final int ITEM_BOOKMARK = 11;
    public static final int ITEM_NOTES = 12;
    public static final int ITEM_BOOKMARKS_LIST = 13;

    /**
     * Height in dp used until setHeight changes it.
     */
    public static final int DEFAULT_HEIGHT = 48;

    /**
     * Codes in insertion order; the list allows duplicates.
     */
    private List<Integer> items = new ArrayList<Integer>();
    private int height = DEFAULT_HEIGHT;
    private int backgroundColor = 0xCC000000;

    public List<Integer> getItems() {
        return items;
    }

    public boolean containsItem(int item) {
        // The int is boxed, so this calls List.contains(Object) and compares by value.
        return items.contains(item);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the bar of a document that describes none: bookmark toggle, notes, bookmarks list.
     */
    public static MenuBarDescription getDefaultPDFMenubar(AVEDocument document) {
        // A new bar keeps the default height and colour; only the three items are added, in this
        // order.
        MenuBarDescription menuBar = new MenuBarDescription();
        menuBar.items.add(ITEM_BOOKMARK);
        menuBar.items.add(ITEM_NOTES);
        menuBar.items.add(ITEM_BOOKMARKS_LIST);
        return menuBar;
    }
}
