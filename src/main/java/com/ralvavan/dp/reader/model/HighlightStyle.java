/*
 * Holds a link highlight's drawing values, fixed at construction since there are no setters.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * How a link is highlighted: fill colour and alpha (0..1), border colour and thickness, padding.
 */
public class HighlightStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private int color;
    /**
     * Alpha is a separate float from the int colours; nothing here combines them.
     */
    private float alpha;
    private int borderColor;
    private int thickness;
    private double padding;

    public HighlightStyle(int color, float alpha, int borderColor, int thickness, double padding) {
        this.color = color;
        this.alpha = alpha;
        this.borderColor = borderColor;
        this.thickness = thickness;
        this.padding = padding;
    }

    public int getColor() {
        return color;
    }

    public float getAlpha() {
        return alpha;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getThickness() {
        return thickness;
    }

    public double getPadding() {
        return padding;
    }
}
