/*
 * Keeps one resource's kind and two path strings. The kind starts as File, and the absolute path
 * stays null until something sets it. The class only stores the values and does no path joining or
 * checking.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A resource of the document: a file, a folder or a URL, with its path relative to the document
 * folder and, once resolved, its absolute path.
 */
public class FileSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private Constants.FileSourceType type = Constants.FileSourceType.File;
    private String relativePath;
    /**
     * Not transient, so a serialized copy keeps whatever absolute path was set.
     */
    private String absoluteFilePath;

    public Constants.FileSourceType getType() {
        return type;
    }

    public void setType(Constants.FileSourceType type) {
        this.type = type;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }
}
