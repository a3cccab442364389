/*
 * Holds the extra settings a video element adds to the sound element it extends: two ways to give
 * a poster, and four display flags. Each value sits in a field with a plain getter and setter.
 * Nothing here checks the flags against each other, so fullScreenOnly may be true while
 * canGoFullScreen is false, and the code reading the description decides how to combine them.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;

/**
 * A video: its poster (an image element or a file), whether it may or must play full screen,
 * hides its control bar, and closes at its end.
 */
public class LEVideoDescription extends LESoundDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Both poster forms are independent fields: either, both or neither may be set, and neither
     * setter clears the other.
     */
    private LEImageDescription alternateImageDescription;
    private FileSource alternateImageFileSource;
    /**
     * All four flags start false unless set, as Java defaults booleans.
     */
    private boolean canGoFullScreen;
    private boolean fullScreenOnly;
    private boolean hiddenControlBar;
    private boolean closeAtEnd;

    public LEImageDescription getAlternateImageDescription() {
        return alternateImageDescription;
    }

    public void setAlternateImageDescription(LEImageDescription alternateImageDescription) {
        this.alternateImageDescription = alternateImageDescription;
    }

    public FileSource getAlternateImageFileSource() {
        return alternateImageFileSource;
    }

    public void setAlternateImageFileSource(FileSource alternateImageFileSource) {
        this.alternateImageFileSource = alternateImageFileSource;
    }

    public boolean isCanGoFullScreen() {
        return canGoFullScreen;
    }

    public void setCanGoFullScreen(boolean canGoFullScreen) {
        this.canGoFullScreen = canGoFullScreen;
    }

    public boolean isFullScreenOnly() {
        return fullScreenOnly;
    }

    public void setFullScreenOnly(boolean fullScreenOnly) {
        this.fullScreenOnly = fullScreenOnly;
    }

    public boolean isHiddenControlBar() {
        return hiddenControlBar;
    }

    public void setHiddenControlBar(boolean hiddenControlBar) {
        this.hiddenControlBar = hiddenControlBar;
    }

    public boolean isCloseAtEnd() {
        return closeAtEnd;
    }

    public void setCloseAtEnd(boolean closeAtEnd) {
        this.closeAtEnd = closeAtEnd;
    }
}
