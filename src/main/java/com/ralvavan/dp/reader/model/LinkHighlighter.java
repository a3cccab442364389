/*
 * Holds the document's way of marking links. The kind, whether marks persist and the display time
 * are fixed by the constructor, while a style for each kind is added afterwards with put. get
 * returns null for a kind that has no style, and put replaces a kind's earlier style.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * How the document shows its links: the kind of mark, its style per kind, and how long it stays
 * (in seconds) when it isn't persistent.
 */
public class LinkHighlighter implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum HighlightType {
        HIGHLIGHT, UNDERLINE
    }

    private HighlightType type;
    private boolean persistence;
    private int displayDuration;
    /**
     * Keyed by kind, so each kind has at most one style.
     */
    private Map<HighlightType, HighlightStyle> styles = new EnumMap<HighlightType, HighlightStyle>(HighlightType.class);

    public LinkHighlighter(HighlightType type, boolean persistence, int displayDuration) {
        this.type = type;
        this.persistence = persistence;
        this.displayDuration = displayDuration;
    }

    public HighlightType getType() {
        return type;
    }

    public boolean isPersistence() {
        return persistence;
    }

    public int getDisplayDuration() {
        return displayDuration;
    }

    public HighlightStyle get(HighlightType type) {
        return styles.get(type);
    }

    public void put(HighlightType type, HighlightStyle style) {
        styles.put(type, style);
    }
}
