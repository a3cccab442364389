/*
 * Bundles small shared types: mutable double-based Point, Size and Rect with public fields, and
 * enums for page display, captions, document kinds and resource kinds. Static parsers turn
 * attribute strings into booleans, ints and ARGB colours, returning a fallback instead of
 * throwing. Rect builds on Point and Size, and its clone and copy constructor copy field values
 * into new objects, so a copy never shares them.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * Geometry types, enums and value parsers shared by the reader's model and engine.
 */
public class Constants {

    public static class Point implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public double x;
        public double y;

        public Point() {
        }

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public Object clone() {
            return new Point(x, y);
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }

    public static class Size implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public double width;
        public double height;

        public Size() {
        }

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Object clone() {
            return new Size(width, height);
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public static class Rect implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        /**
         * Both parts are created eagerly, so a new Rect is zero-sized at the origin and isEmpty is
         * true.
         */
        public Point origin = new Point();
        public Size size = new Size();

        public Rect() {
        }

        public Rect(double x, double y, double width, double height) {
            origin.x = x;
            origin.y = y;
            size.width = width;
            size.height = height;
        }

        public Rect(Rect rect) {
            set(rect);
        }

        /**
         * Copies the four numbers into this rect's own Point and Size rather than taking the other
         * rect's objects, so later changes to either side stay separate.
         */
        public void set(Rect rect) {
            origin.x = rect.origin.x;
            origin.y = rect.origin.y;
            size.width = rect.size.width;
            size.height = rect.size.height;
        }

        public boolean isEmpty() {
            // Zero or negative width or height counts as empty, so an intersect result of rects
            // that don't meet is empty.
            return size.width <= 0 || size.height <= 0;
        }

        public Point getCenter() {
            return new Point(origin.x + size.width / 2, origin.y + size.height / 2);
        }

        public boolean contains(Point point) {
            // Half-open: the left and top edges are inside, the right and bottom ones are not. For
            // example, (0,0,10,10) holds (0,0) but not (10,5).
            return point.x >= origin.x && point.x < origin.x + size.width && point.y >= origin.y
                    && point.y < origin.y + size.height;
        }

        public boolean isIntersect(Rect rect) {
            // Uses strict comparisons, so rects that only share an edge, such as (0,0,10,10) and
            // (10,0,5,5), don't intersect; a null rect never does.
            return rect != null && origin.x < rect.origin.x + rect.size.width && rect.origin.x < origin.x + size.width
                    && origin.y < rect.origin.y + rect.size.height && rect.origin.y < origin.y + size.height;
        }

        /**
         * Shrinks this rect to its intersection with the given one (an empty rect when they don't
         * meet).
         */
        public void intersect(Rect rect) {
            double left = Math.max(origin.x, rect.origin.x);
            double top = Math.max(origin.y, rect.origin.y);
            double right = Math.min(origin.x + size.width, rect.origin.x + rect.size.width);
            double bottom = Math.min(origin.y + size.height, rect.origin.y + rect.size.height);
            // Mutates this rect in place. When the rects don't meet, the origin keeps the max
            // corner and the size is clamped to 0. Example: (0,0,10,10) with (5,5,10,10) becomes
            // (5,5,5,5).
            origin.x = left;
            origin.y = top;
            size.width = Math.max(0, right - left);
            size.height = Math.max(0, bottom - top);
        }

        /**
         * @return the smallest rect holding this one and the given one.
         */
        public Rect union(Rect rect) {
            double left = Math.min(origin.x, rect.origin.x);
            double top = Math.min(origin.y, rect.origin.y);
            double right = Math.max(origin.x + size.width, rect.origin.x + rect.size.width);
            double bottom = Math.max(origin.y + size.height, rect.origin.y + rect.size.height);
            // Returns a new rect and leaves both inputs unchanged; an empty input still stretches
            // the result out to its origin.
            return new Rect(left, top, right - left, bottom - top);
        }

        /**
         * @return a copy of this rect grown by margin on every side.
         */
        public Rect addMargin(int margin) {
            // A negative margin shrinks the rect instead, and can give a negative size.
            return new Rect(origin.x - margin, origin.y - margin, size.width + 2 * margin, size.height + 2 * margin);
        }

        /**
         * @return the share (0..100) of the given rect's surface that lies inside this rect.
         */
        public double percentSurface(Rect rect) {
            // Measures against the argument's own area, not this rect's. Example: this (0,0,10,10)
            // and rect (5,0,10,10) overlap by 5x10=50 of 100, giving 50.
            double surface = rect.size.width * rect.size.height;
            if (surface <= 0) {
                return 0;
            }
            // Intersects a copy so this rect is not changed.
            Rect common = new Rect(this);
            common.intersect(rect);
            return common.size.width * common.size.height / surface * 100;
        }

        public RectF toRectF() {
            // RectF takes left, top, right and bottom, so the far edges are origin plus size,
            // narrowed to float.
            return new RectF((float) origin.x, (float) origin.y, (float) (origin.x + size.width),
                    (float) (origin.y + size.height));
        }

        @Override
        public Object clone() {
            return new Rect(this);
        }

        @Override
        public String toString() {
            return "[" + origin + " " + size + "]";
        }
    }

    /**
     * How a page is fitted on screen. The value is what the reader preferences store.
     */
    public enum PageDisplay {
        /**
         * Preferences store these ints, so changing one would misread saved settings.
         */
        PageDisplayDefault(0), PageDisplayFill(1), PageDisplayFit(2), PageDisplaySmartFit(3), PageDisplaySmartFitCenter(4);

        private final int value;

        PageDisplay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the display with this value, or null when none has it.
         */
        public static PageDisplay getPageDisplay(int value) {
            // Does a linear scan over values(); an unknown stored value gives null, which callers
            // must handle.
            for (PageDisplay pageDisplay : values()) {
                if (pageDisplay.value == value) {
                    return pageDisplay;
                }
            }
            return null;
        }

        public static boolean isSmart(PageDisplay pageDisplay) {
            // True for the two smart modes only; null is simply false.
            return pageDisplay == PageDisplaySmartFit || pageDisplay == PageDisplaySmartFitCenter;
        }
    }

    /**
     * What a page caption shows: the page names, or the page numbers.
     */
    public enum PageCaptionSummary {
        PageName, PageIndex
    }

    public enum AVEDocumentType {
        AVEDocumentTypeAve, AVEDocumentTypePdf
    }

    public enum FileSourceType {
        File, Folder, URL
    }

    /**
     * "true", "yes" and "1" (any case) are true; anything else, null included, is false.
     */
    public static boolean parseBoolean(String value) {
        // Trims first, so " yes " counts; "1" is matched exactly, so "01" is false.
        if (value == null) {
            return false;
        }
        String trimmed = value.trim();
        return trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("yes") || trimmed.equals("1");
    }

    /**
     * @return the integer written in value, or 0 when it is missing or not a number.
     */
    public static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Trims before parsing; an out-of-range number such as "3000000000" also throws
            // NumberFormatException and comes back as 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads "#RRGGBB", "#AARRGGBB" or the same without '#' (or with "0x"). Six digits are opaque.
     *
     * @return the ARGB colour, or defaultColor when value is missing or malformed.
     */
    public static int parseColor(String value, int defaultColor) {
        if (value == null) {
            return defaultColor;
        }
        String hex = value.trim();
        // Strips at most one prefix; the length check then accepts only 6 or 8 digits.
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (hex.length() != 6 && hex.length() != 8) {
            return defaultColor;
        }
        try {
            // Parsed as a long so an eight-digit value above 7FFFFFFF doesn't overflow; the cast
            // to int keeps the low 32 bits as the ARGB word.
            long color = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                // Adds full alpha to six digits: "#336699" becomes 0xFF336699.
                color |= 0xFF000000L;
            }
            return (int) color;
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
