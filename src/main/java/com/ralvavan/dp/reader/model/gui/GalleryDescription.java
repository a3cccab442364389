/*
 * A serializable list of image elements for the gallery.
 */
package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The document's gallery: the images it shows.
 */
public class GalleryDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<LEImageDescription> images = new ArrayList<LEImageDescription>();

    /**
     * Returns the live list: there is no setter, so callers add images to it directly.
     */
    public List<LEImageDescription> getImages() {
        return images;
    }
}
