/*
 * Works out the pixel size of an element taken out of its page. It scales the element's page frame
 * by density and shrinks it to fit a maximum size.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.graphics.Point;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Size of an element shown on its own (in a popup), out of its page.
 */
public class LayoutElementBounds {

    /**
     * The element's size on its page (relative frame times page size) times density, shrunk to
     * fit max with its aspect ratio kept, at the origin. For example a 0.5 x 0.25 frame on a
     * 1000 x 800 page at density 2 is 1000 x 400; within 500 x 500 it becomes 500 x 200.
     *
     * @param max the largest size allowed, in pixels
     * @param density pixels per page unit
     */
    public static Constants.Rect compute(LayoutElementDescription description, Point max, double density) {
        Constants.Rect frame = description.getRelativeFrame();
        Constants.Size pageSize = description.getOriginalPageSize();
        double width = frame.size.width * pageSize.width * density;
        double height = frame.size.height * pageSize.height * density;

        // This is the scale that makes the larger of the two overflows fit. max.x is an int
        // divided by a double, so the division is in floating point.
        double fit = Math.min(max.x / width, max.y / height);
        // Only shrinks: an element already inside max keeps its size. For example, 300 x 200
        // within 500 x 500 gives fit 1.67 and is left unchanged.
        if (fit < 1) {
            width *= fit;
            height *= fit;
        }
        return new Constants.Rect(0, 0, width, height);
    }
}
