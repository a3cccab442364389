/*
 * Action of code TYPE_START_GALLERY whose mode and starting image are set only in the constructor.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Opens the document's gallery at an image: mode 1 full screen, 2 detail, any other the grid.
 */
public class AveActionStartGallery extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int mode;
    /**
     * The index of the image to start on; nothing here checks its range.
     */
    private int imageStarter;

    public AveActionStartGallery(int mode, int imageStarter) {
        super(TYPE_START_GALLERY);
        this.mode = mode;
        this.imageStarter = imageStarter;
    }

    public int getMode() {
        return mode;
    }

    public int getImageStarter() {
        return imageStarter;
    }
}
