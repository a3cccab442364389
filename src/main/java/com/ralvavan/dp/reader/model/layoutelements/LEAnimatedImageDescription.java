/*
 * Extends the sound element's settings with frame files and swipe controls; getFilePaths turns the
 * frame sources into an ordered list of absolute paths.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame animation: its frames (the files of a folder, or a list), frames per second, looping
 * and autoplay. A swipe along its direction (0 horizontal, 1 vertical, -7 none) moves through the
 * frames, by the scroll step.
 */
public class LEAnimatedImageDescription extends LESoundDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Frame order is list order, and getFilePaths keeps it.
     */
    private List<FileSource> fileSources = new ArrayList<FileSource>();
    private float animationFrameRate;
    private int direction;
    private int indicatorStyle;
    /**
     * Stored as given; nothing here checks it against the direction or the frame count.
     */
    private int scrollStepSize;

    public List<FileSource> getFileSources() {
        return fileSources;
    }

    /**
     * Seconds per frame.
     */
    public float getAnimationFrameRate() {
        return animationFrameRate;
    }

    public void setAnimationFrameRate(float animationFrameRate) {
        this.animationFrameRate = animationFrameRate;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getIndicatorStyle() {
        return indicatorStyle;
    }

    public void setIndicatorStyle(int indicatorStyle) {
        this.indicatorStyle = indicatorStyle;
    }

    public int getScrollStepSize() {
        return scrollStepSize;
    }

    public void setScrollStepSize(int scrollStepSize) {
        this.scrollStepSize = scrollStepSize;
    }

    /**
     * @return the frames' absolute paths, in order.
     */
    public ArrayList<String> getFilePaths() {
        // Builds a new list on each call, so changing it leaves the sources untouched; an empty
        // source list gives an empty list.
        ArrayList<String> paths = new ArrayList<String>();
        for (FileSource fileSource : fileSources) {
            paths.add(fileSource.getAbsoluteFilePath());
        }
        return paths;
    }
}
