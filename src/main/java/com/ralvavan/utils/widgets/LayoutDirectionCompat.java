/*
 * Declares one setter for a left-to-right or right-to-left layout, with the two directions as an
 * enum.
 */
package com.ralvavan.utils.widgets;

/**
 * A view that lays its content out left to right or right to left, on any Android version.
 */
public interface LayoutDirectionCompat {

    public enum Directions {
        LTR, RTL
    }

    public void setLayoutDirectionCompat(Directions direction);
}
