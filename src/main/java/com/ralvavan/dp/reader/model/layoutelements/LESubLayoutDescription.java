/*
 * Holds the setup of an embedded sub-layout: its own list of pages, an optional start location,
 * and integer modes and boolean flags for scrolling, paging, zoom, orientation, flipping, scroll
 * bars and arrows. All are plain fields; nothing here links them to each other or checks their
 * values.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A page in the page: its pages (shown one by one in a pager, or alone), where it starts, how it
 * scrolls (direction 0 none), pages (navigation mode -1 none) and zooms, and its arrows and scroll
 * bars.
 */
public class LESubLayoutDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Created empty and filled through the live list getPages returns; there is no setter.
     */
    private List<Page> pages = new ArrayList<Page>();
    /**
     * Null until set, so a reader has to allow for a sub-layout without a start location.
     */
    private ReaderLocation startLocation;
    /**
     * Stored as given; nothing here restricts it to known values.
     */
    private int scrollDirection;
    /**
     * This and the other boolean flags all start false until set.
     */
    private boolean scaleGestureEnable;
    /**
     * Defaults to 0 like scrollDirection, so an unset navigation mode is 0, not the -1 the class
     * comment gives for no navigation.
     */
    private int pageNavigationMode;
    private boolean vertical;
    private boolean flipped;
    private boolean scrollBarShown;
    private boolean arrowsShown;

    public List<Page> getPages() {
        return pages;
    }

    public ReaderLocation getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(ReaderLocation startLocation) {
        this.startLocation = startLocation;
    }

    public int getScrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(int scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public boolean isScaleGestureEnable() {
        return scaleGestureEnable;
    }

    public void setScaleGestureEnable(boolean scaleGestureEnable) {
        this.scaleGestureEnable = scaleGestureEnable;
    }

    public int getPageNavigationMode() {
        return pageNavigationMode;
    }

    public void setPageNavigationMode(int pageNavigationMode) {
        this.pageNavigationMode = pageNavigationMode;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isScrollBarShown() {
        return scrollBarShown;
    }

    public void setScrollBarShown(boolean scrollBarShown) {
        this.scrollBarShown = scrollBarShown;
    }

    public boolean isArrowsShown() {
        return arrowsShown;
    }

    public void setArrowsShown(boolean arrowsShown) {
        this.arrowsShown = arrowsShown;
    }
}
