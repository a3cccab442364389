/*
 * Extends Page with one orientation flag that is false until setVertical is called; the
 * constructor only forwards its index string and size to Page.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;

/**
 * A page of a sub-layout, which scrolls vertically or horizontally.
 */
public class LESubLayoutPageDescription extends Page {
    private static final long serialVersionUID = 1L;

    private boolean vertical;

    public LESubLayoutPageDescription(String index, Constants.Size size) {
        super(index, size);
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }
}
