/*
 * Holds which PDF file and which page of it an element shows, as two plain fields with no checks.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page of a PDF file.
 */
public class LEPDFDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;
    /**
     * Defaults to 0, the first page; nothing here checks it against the file's page count.
     */
    private int pageIndex;

    public FileSource getFileSource() {
        return fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    /**
     * The page's index (from 0) in the file.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
