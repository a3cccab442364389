/*
 * Wraps a directory's File, reading its name and modification time from it on each call.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import java.io.File;
import java.io.Serializable;

/**
 * A folder of clips, or the main directory that holds the folders.
 */
public class ClippingDirectory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File file;

    public ClippingDirectory(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public long getDate() {
        return file.lastModified();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the Files are, so a folder met again through a new object still matches, as
        // moveToFolder needs to skip the folder shown; File compares paths, not resolved
        // locations.
        return o instanceof ClippingDirectory && ((ClippingDirectory) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        // Uses the File's hash so that it agrees with equals.
        return file.hashCode();
    }
}
