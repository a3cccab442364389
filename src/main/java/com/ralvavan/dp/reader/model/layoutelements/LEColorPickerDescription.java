/*
 * Describes a colour-picker element by the image to pick colours from and the number of the colour
 * channel it feeds; both are plain fields.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An image whose tapped colour is sent to the elements of a colour channel.
 */
public class LEColorPickerDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource image;
    /**
     * A plain int with no range check; it is 0 until set.
     */
    private int colorChannel;

    public FileSource getImage() {
        return image;
    }

    public void setImage(FileSource image) {
        this.image = image;
    }

    public int getColorChannel() {
        return colorChannel;
    }

    public void setColorChannel(int colorChannel) {
        this.colorChannel = colorChannel;
    }
}
