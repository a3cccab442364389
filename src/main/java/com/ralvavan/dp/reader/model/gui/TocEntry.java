/*
 * One node of a serializable tree; entries nest through their children lists, and title and
 * location are fixed by the constructor.
 */
package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the table of contents: a title, the place it leads to, and its sub-entries. The
 * root has no title.
 */
public class TocEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private ReaderLocation location;
    private List<TocEntry> children = new ArrayList<TocEntry>();

    public TocEntry(String title, ReaderLocation location) {
        this.title = title;
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public ReaderLocation getLocation() {
        return location;
    }

    /**
     * Returns the live list; the tree is built by adding to it.
     */
    public List<TocEntry> getChildren() {
        return children;
    }
}
