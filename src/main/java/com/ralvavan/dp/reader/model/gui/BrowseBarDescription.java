/*
 * Serializable view settings for the page-browsing bar; StackBarDescription extends it with the
 * stack sizes.
 */
package com.ralvavan.dp.reader.model.gui;

import java.io.Serializable;

/**
 * The bar a layout shows to browse the document's pages; whether it stays on screen.
 */
public class BrowseBarDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean alwaysVisible;
    /**
     * A colour int; 0 unless set.
     */
    private int backgroundColor;

    public boolean isAlwaysVisible() {
        return alwaysVisible;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        this.alwaysVisible = alwaysVisible;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
