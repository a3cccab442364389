/*
 * Plain state holder: three ints with getters and setters, saved with other element state through
 * serialization.
 */
package com.ralvavan.dp.reader.model.layoutelements.states;

/**
 * An image comparator's cursor and the images chosen in its before and after galleries (-1 for
 * none).
 */
public class LEImageComparatorState extends LayoutElementState {
    private static final long serialVersionUID = 1L;

    /**
     * The cursor starts at 0, and none of the three values is range-checked, so any int is stored
     * as given.
     */
    private int cursorPosition;
    private int beforeGalleryPosition = -1;
    private int afterGalleryPosition = -1;

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public int getBeforeGalleryPosition() {
        return beforeGalleryPosition;
    }

    public void setBeforeGalleryPosition(int beforeGalleryPosition) {
        this.beforeGalleryPosition = beforeGalleryPosition;
    }

    public int getAfterGalleryPosition() {
        return afterGalleryPosition;
    }

    public void setAfterGalleryPosition(int afterGalleryPosition) {
        this.afterGalleryPosition = afterGalleryPosition;
    }
}
