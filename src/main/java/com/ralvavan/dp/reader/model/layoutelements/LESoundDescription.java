/*
 * Holds a sound element's file, caption, looping flag and autoplay settings as plain bean fields
 * with no logic.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A sound on the page (and the base of the other media): its file, caption, looping and
 * autoplay (after a delay in ms). Media on the same channel stop each other; their end runs the
 * FinishedMedia actions.
 */
public class LESoundDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * This and the caption are null until set, and the getters return the same references.
     */
    private FileSource fileSource;
    private String caption;
    /**
     * Looping and autoplay both start false, and the delay starts at 0, until the setters run.
     */
    private boolean loop;
    private boolean autoPlay;
    /**
     * A long that is kept as given, with no unit conversion and no check against negative values.
     */
    private long autoPlayDelay;

    public FileSource getFileSource() {
        return fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        this.fileSource = fileSource;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public long getAutoPlayDelay() {
        return autoPlayDelay;
    }

    public void setAutoPlayDelay(long autoPlayDelay) {
        this.autoPlayDelay = autoPlayDelay;
    }
}
