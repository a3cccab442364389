/*
 * Action of code TYPE_SIMPLE_DRAW. Its two file sources are fixed by the constructor, and its
 * colour list is filled through the getter.
 */
package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the full-screen drawing page with its colours, an overlay to colour in and a model to copy.
 */
public class AveActionSimpleDraw extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty. getColors returns this list itself, so callers add colours to it directly.
     */
    private ArrayList<Integer> colors = new ArrayList<Integer>();
    private FileSource overlay;
    private FileSource model;

    /**
     * Either source may be null; nothing here checks them.
     */
    public AveActionSimpleDraw(FileSource overlay, FileSource model) {
        super(TYPE_SIMPLE_DRAW);
        this.overlay = overlay;
        this.model = model;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public FileSource getOverlay() {
        return overlay;
    }

    public FileSource getModel() {
        return model;
    }
}
