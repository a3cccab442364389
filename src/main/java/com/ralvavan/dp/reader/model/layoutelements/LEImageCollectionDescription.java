/*
 * Describes a slideshow element as an ordered list of image descriptions plus flags and numbers
 * for display and automatic play. Images are added to the live list returned by
 * getLayoutElementsImageDescription. Every other value is a plain field with a setter, and nothing
 * here checks one value against another, such as the start index against the list size.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow of images: its images and start index, its page dots and scrolling (on the page and
 * full screen), captions, and its automatic show (effect, durations in ms, looping).
 */
public class LEImageCollectionDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * These are the values for slideshowEffect. The field is an int, so any other number can be
     * stored too, and its default of 0 equals SLIDESHOW_EFFECT_SCROLL.
     */
    public static final int SLIDESHOW_EFFECT_SCROLL = 0;
    public static final int SLIDESHOW_EFFECT_FADE = 1;

    /**
     * Has no setter, so callers always fill this same list.
     */
    private List<LEImageDescription> layoutElementsImageDescription = new ArrayList<LEImageDescription>();
    /**
     * Not checked against the list size: a start index of 3 with two images is stored as is.
     */
    private int startIndex;
    private int cellBackgroundColor;
    private boolean showPageControl;
    private boolean showPageControlFullScreen;
    private boolean captionShowed;
    private boolean canScroll;
    private boolean canScrollFullScreen;
    private boolean fullScreen;
    /**
     * Every flag here starts false and every number 0 until its setter runs.
     */
    private boolean slideshowAutomatic;
    private boolean slideshowLoop;
    private int slideshowEffect;
    /**
     * Durations are longs in milliseconds: 3000 and 500 give three seconds per image and a
     * half-second transition. Both start at 0.
     */
    private long slideshowImageMsDuration;
    private long slideshowTransitionMsDuration;

    public List<LEImageDescription> getLayoutElementsImageDescription() {
        return layoutElementsImageDescription;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getCellBackgroundColor() {
        return cellBackgroundColor;
    }

    public void setCellBackgroundColor(int cellBackgroundColor) {
        this.cellBackgroundColor = cellBackgroundColor;
    }

    public boolean isShowPageControl() {
        return showPageControl;
    }

    public void setShowPageControl(boolean showPageControl) {
        this.showPageControl = showPageControl;
    }

    public boolean isShowPageControlFullScreen() {
        return showPageControlFullScreen;
    }

    public void setShowPageControlFullScreen(boolean showPageControlFullScreen) {
        this.showPageControlFullScreen = showPageControlFullScreen;
    }

    public boolean hasCaptionShowed() {
        return captionShowed;
    }

    public void setCaptionShowed(boolean captionShowed) {
        this.captionShowed = captionShowed;
    }

    public boolean isCanScroll() {
        return canScroll;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean isCanScrollFullScreen() {
        return canScrollFullScreen;
    }

    public void setCanScrollFullScreen(boolean canScrollFullScreen) {
        this.canScrollFullScreen = canScrollFullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isSlideshowAutomatic() {
        return slideshowAutomatic;
    }

    public void setSlideshowAutomatic(boolean slideshowAutomatic) {
        this.slideshowAutomatic = slideshowAutomatic;
    }

    public boolean isSlideshowLoop() {
        return slideshowLoop;
    }

    public void setSlideshowLoop(boolean slideshowLoop) {
        this.slideshowLoop = slideshowLoop;
    }

    /**
     * Returns whatever int was set, which may match neither effect constant.
     */
    public int getSlideshowEffect() {
        return slideshowEffect;
    }

    public void setSlideshowEffect(int slideshowEffect) {
        this.slideshowEffect = slideshowEffect;
    }

    public long getSlideshowImageMsDuration() {
        return slideshowImageMsDuration;
    }

    public void setSlideshowImageMsDuration(long slideshowImageMsDuration) {
        this.slideshowImageMsDuration = slideshowImageMsDuration;
    }

    public long getSlideshowTransitionMsDuration() {
        return slideshowTransitionMsDuration;
    }

    public void setSlideshowTransitionMsDuration(long slideshowTransitionMsDuration) {
        this.slideshowTransitionMsDuration = slideshowTransitionMsDuration;
    }
}
