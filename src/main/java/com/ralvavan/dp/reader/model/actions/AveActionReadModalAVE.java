/*
 * Action of code TYPE_READ_MODAL_AVE. The file source is fixed by the constructor, and the
 * optional start location is set later as a pair.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * Opens another document in a nested reader, optionally at a location (type code and text, as
 * ReaderLocation reads them).
 */
public class AveActionReadModalAVE extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;
    /**
     * Both location strings stay null when no location is given.
     */
    private String readerLocationType;
    private String readerLocation;

    public AveActionReadModalAVE(FileSource fileSource) {
        super(TYPE_READ_MODAL_AVE);
        this.fileSource = fileSource;
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    public String getReaderLocationType() {
        return readerLocationType;
    }

    public String getReaderLocation() {
        return readerLocation;
    }

    /**
     * Sets both strings in one call, so the type and text are always replaced together. The type
     * stays text here and is not parsed.
     */
    public void setReaderLocation(String readerLocationType, String readerLocation) {
        this.readerLocationType = readerLocationType;
        this.readerLocation = readerLocation;
    }
}
