/*
 * Describes a web content element as plain mutable fields for the reader to consume. The scalar
 * settings have ordinary getters and setters. The two collections are created empty with the
 * object and have no setters, so they are filled through the live list and map their getters
 * return. ScrollableZone is a public-field record stored in that list. Action lists are looked up
 * by a string key through getAveActionsList.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Web content: a page of the document (a folder gives its index.html) or a URL, whether it
 * scrolls, zooms and has a transparent background, its zones that scroll by themselves, an image
 * shown in its place, and the action lists its script can run.
 */
public class LEWebViewDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;
    private boolean canScroll;
    private boolean canScale;
    private boolean backgroundTransparent;
    private boolean requestedPreload;
    /**
     * The enable flag and the image are separate: an image may be set while the flag is false, and
     * the flag may be true with no image set.
     */
    private boolean alternativeImageEnabled;
    private LEImageDescription alternateImageDescription;
    /**
     * Never null, since it is created here and has no setter; callers add zones to the returned
     * list itself.
     */
    private List<ScrollableZone> scrollableZones = new ArrayList<ScrollableZone>();
    /**
     * Keys are free strings; HashMap keeps no order among them, and putting a key again replaces
     * its earlier list.
     */
    private Map<String, List<AveActionDescription>> aveActionsLists = new HashMap<String, List<AveActionDescription>>();

    public FileSource getFileSource() {
        return fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    /**
     * Getters for the scroll and scale flags are named canScroll/canScale, not isX, unlike the
     * other boolean getters here.
     */
    public boolean canScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean canScale() {
        return canScale;
    }

    public void setCanScale(boolean canScale) {
        this.canScale = canScale;
    }

    public boolean isBackgroundTransparent() {
        return backgroundTransparent;
    }

    public void setBackgroundTransparent(boolean backgroundTransparent) {
        this.backgroundTransparent = backgroundTransparent;
    }

    public boolean hasRequestedPreload() {
        return requestedPreload;
    }

    public void setRequestedPreload(boolean requestedPreload) {
        this.requestedPreload = requestedPreload;
    }

    public boolean isAlternativeImageEnabled() {
        return alternativeImageEnabled;
    }

    public void setAlternativeImageEnabled(boolean alternativeImageEnabled) {
        this.alternativeImageEnabled = alternativeImageEnabled;
    }

    public LEImageDescription getAlternateImageDescription() {
        return alternateImageDescription;
    }

    public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
        this.alternateImageDescription = alternateImageDescription;
    }

    public List<ScrollableZone> getScrollableZones() {
        return scrollableZones;
    }

    public Map<String, List<AveActionDescription>> getAveActionsLists() {
        return aveActionsLists;
    }

    /**
     * A part of the page's content that scrolls by itself (in the page's units, 0..1), maybe
     * inside another one.
     */
    public static class ScrollableZone implements Serializable {
        private static final long serialVersionUID = 1L;

        public enum Dir {
            BOTH, NONE, HORIZONTAL, VERTICAL
        }

        public String elementId;
        public String parentId;
        /**
         * Public, unchecked fields: nothing enforces x1 <= x2 or y1 <= y2, or that the values stay
         * within 0..1.
         */
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        /**
         * Defaults to NONE, so a zone whose direction is never set scrolls in no direction.
         */
        public Dir dir = Dir.NONE;
    }

    /**
     * @return the actions the page's script runs under that key, or null.
     */
    public List<AveActionDescription> getAveActionsList(String key) {
        // HashMap.get returns null both for a key never put and for a key put with a null list, so
        // callers can't tell those two cases apart.
        return aveActionsLists.get(key);
    }
}
