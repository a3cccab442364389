/*
 * Action of code TYPE_SET_IMAGE_FILE_SOURCE whose only data is the new file source. The image
 * element to change comes from the inherited targets.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Replaces the image its target shows.
 */
public class AveActionSetImageFileSource extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setFileSource runs.
     */
    private FileSource fileSource;

    public AveActionSetImageFileSource() {
        super(TYPE_SET_IMAGE_FILE_SOURCE);
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        this.fileSource = fileSource;
    }
}
