/*
 * Describes an image comparator as two live lists of images, before and after, where each item is
 * an image with an optional thumbnail, plus two captions and a full-screen flag. The lists have no
 * setters and are filled through their getters. Nothing here ties the sizes of the two lists
 * together.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Two images on each other, split by a cursor: the "before" and "after" images to choose among,
 * their captions, and whether it opens full screen.
 */
public class LEImageComparatorDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, and they may differ in length.
     */
    private List<Image> beforeImages = new ArrayList<Image>();
    private List<Image> afterImages = new ArrayList<Image>();
    private String beforeCaption;
    private String afterCaption;
    private boolean fullScreenable;

    public List<Image> getBeforeImages() {
        return beforeImages;
    }

    public List<Image> getAfterImages() {
        return afterImages;
    }

    public String getBeforeCaption() {
        return beforeCaption;
    }

    public void setBeforeCaption(String beforeCaption) {
        this.beforeCaption = beforeCaption;
    }

    public String getAfterCaption() {
        return afterCaption;
    }

    public void setAfterCaption(String afterCaption) {
        this.afterCaption = afterCaption;
    }

    public boolean isFullScreenable() {
        return fullScreenable;
    }

    public void setFullScreenable(boolean fullScreenable) {
        this.fullScreenable = fullScreenable;
    }

    /**
     * An image to compare, with its thumbnail for the gallery (or none).
     */
    public static class Image implements Serializable {
        /**
         * Image is a static nested class, so it holds no reference to the comparator and can be
         * built on its own with new Image(). Both sources start null.
         */
        private static final long serialVersionUID = 1L;

        private FileSource image;
        private FileSource thumbnail;

        public FileSource getImage() {
            return image;
        }

        public void setImage(FileSource image) {
            this.image = image;
        }

        public FileSource getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(FileSource thumbnail) {
            this.thumbnail = thumbnail;
        }
    }
}
