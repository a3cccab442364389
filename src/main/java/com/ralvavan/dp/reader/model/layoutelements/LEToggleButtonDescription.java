/*
 * Holds a toggle button's setup: default and selected images, an optional tinted overlay, a
 * highlight flag, the initial selection, when touches act, and whether pressing greys it.
 * ColorOverlay groups the overlay image with its colour, an Android PorterDuff blend mode and a
 * channel number. Everything is a plain bean field with no logic.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.PorterDuff;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;

/**
 * A button showing a default or a selected image; the buttons of one channel act as radio
 * buttons. Its actions run on touch or on release, it may grey while pressed, and its link may be
 * highlighted.
 */
public class LEToggleButtonDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Both images are null until set; the selected image is a separate field, not derived from the
     * default one.
     */
    private FileSource defaultImage;
    private FileSource selectedImage;
    /**
     * Null until setColorOverlay is called, so readers must allow for a button without an overlay.
     */
    private ColorOverlay colorOverlay;
    private boolean highlight;
    private boolean initialySelected;
    /**
     * Defaults to OnRelease; highlight, initialySelected and grayedWhenPressed stay false unless
     * set.
     */
    private LEToggleTouchType touchType = LEToggleTouchType.OnRelease;
    private boolean grayedWhenPressed;

    public FileSource getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(FileSource defaultImage) {
        this.defaultImage = defaultImage;
    }

    public FileSource getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(FileSource selectedImage) {
        this.selectedImage = selectedImage;
    }

    public ColorOverlay getColorOverlay() {
        return colorOverlay;
    }

    public void setColorOverlay(ColorOverlay colorOverlay) {
        this.colorOverlay = colorOverlay;
    }

    public boolean needHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isInitialySelected() {
        return initialySelected;
    }

    public void setInitialySelected(boolean initialySelected) {
        this.initialySelected = initialySelected;
    }

    public LEToggleTouchType getTouchType() {
        return touchType;
    }

    public void setTouchType(LEToggleTouchType touchType) {
        this.touchType = touchType;
    }

    public boolean isGrayedWhenPressed() {
        return grayedWhenPressed;
    }

    public void setGrayedWhenPressed(boolean grayedWhenPressed) {
        this.grayedWhenPressed = grayedWhenPressed;
    }

    public enum LEToggleTouchType {
        OnTouch, OnRelease
    }

    /**
     * An image over the button, tinted with a colour (changed by the colour picks of its channel)
     * and drawn with a blend mode.
     */
    public static class ColorOverlay implements Serializable {
        /**
         * Holds only a FileSource, two ints and an enum, and Java enums are serializable, so the
         * object serializes as long as FileSource does.
         */
        private static final long serialVersionUID = 1L;

        private FileSource overlay;
        /**
         * An int that stays 0 until set and is returned unchanged.
         */
        private int color;
        /**
         * PorterDuff.Mode is Android's enum of Porter-Duff compositing rules; the field stays null
         * until set.
         */
        private PorterDuff.Mode blendMode;
        /**
         * A plain int that stays 0 until set; nothing here ties it to any list of channels.
         */
        private int colorChannel;

        public FileSource getOverlay() {
            return overlay;
        }

        public void setOverlay(FileSource overlay) {
            this.overlay = overlay;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public PorterDuff.Mode getBlendMode() {
            return blendMode;
        }

        public void setBlendMode(PorterDuff.Mode blendMode) {
            this.blendMode = blendMode;
        }

        public int getColorChannel() {
            return colorChannel;
        }

        public void setColorChannel(int colorChannel) {
            this.colorChannel = colorChannel;
        }
    }
}
