/*
 * Holds the mode and colours of a frame element as plain fields: one colour, two gradient colours
 * and a gradient direction string, with the frame type choosing which of them apply.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A coloured rectangle: frame type 0 is one colour, 1 a gradient from color1 to color2 (vertical
 * when the direction is "top"), 2 a shape.
 */
public class LEFrameDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private int frameType;
    /**
     * Colours are plain ints that are not decoded here; all three start at 0, so an unset colour
     * reads as 0.
     */
    private int color;
    private int color1;
    private int color2;
    /**
     * Any string is accepted, and it is null until set.
     */
    private String gradientDirection;

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }

    public String getGradientDirection() {
        return gradientDirection;
    }

    public void setGradientDirection(String gradientDirection) {
        this.gradientDirection = gradientDirection;
    }
}
