/*
 * Describes one layout by orientation code and page size, with an optional browse bar, and picks
 * the layout that matches the device from a list. The orientation constants alias the
 * Configuration values, so stored orientations compare directly with the screen configuration.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

import java.io.Serializable;
import java.util.List;

/**
 * One of the document's layouts: a page size for one screen orientation, with the browse bar
 * shown in it. The orientation values are those of the screen configuration (1 portrait, 2
 * landscape).
 */
public class LayoutDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int LAYOUT_ORIENTATION_VERTICAL = Configuration.ORIENTATION_PORTRAIT;
    public static final int LAYOUT_ORIENTATION_HORIZONTAL = Configuration.ORIENTATION_LANDSCAPE;

    private int orientation;
    private Constants.Size size;
    private BrowseBarDescription browseBar;

    public LayoutDescription(int orientation, Constants.Size size) {
        this.orientation = orientation;
        this.size = size;
    }

    public int getOrientation() {
        return orientation;
    }

    public Constants.Size getSize() {
        return size;
    }

    public BrowseBarDescription getBrowseBar() {
        return browseBar;
    }

    public void setBrowseBar(BrowseBarDescription browseBar) {
        this.browseBar = browseBar;
    }

    /**
     * @return the layout made for the screen's current orientation, else the first one (a
     * document with one layout shows it in both), or null when there is none.
     */
    static LayoutDescription getBestLayout(List<LayoutDescription> layouts, Context context) {
        // Anything but landscape, including square or undefined orientation, is treated as
        // portrait.
        int orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? LAYOUT_ORIENTATION_HORIZONTAL : LAYOUT_ORIENTATION_VERTICAL;
        // The first match wins, so with two layouts of the same orientation the earlier one is
        // used.
        for (LayoutDescription layout : layouts) {
            if (layout.getOrientation() == orientation) {
                return layout;
            }
        }
        // Example: a landscape screen with a list holding only a portrait layout gets that
        // portrait layout; an empty list gives null.
        return layouts.isEmpty() ? null : layouts.get(0);
    }
}
