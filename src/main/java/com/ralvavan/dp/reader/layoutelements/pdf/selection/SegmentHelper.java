/*
 * Holds only the Segment type: a mutable pair of public int fields (start index and character
 * count) with no checks on their values.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * Text segments of a PDF page: runs of characters on one line, as the PDF library finds them in
 * a rectangle.
 */
public class SegmentHelper {

    /**
     * A run of count characters of a page's text from index start.
     */
    public static class Segment {
        public int start;
        public int count;
    }
}
