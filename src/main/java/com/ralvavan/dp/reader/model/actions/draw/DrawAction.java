/*
 * Plain mutable holder for one drawing command. It is not Serializable and is not an
 * AveActionDescription. Each field has its own getter and setter, and nothing ties a field to a
 * particular type, so unused fields keep their defaults.
 */
package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;

/**
 * One command for a drawing element, read from a generic action's XML: change the brush or the
 * colour, erase, fill, move between or choose overlays, take a snapshot, reset.
 */
public class DrawAction {

    public enum Type {
        CHANGE_BRUSH, CHANGE_COLOR, ERASER, FILL, NEXT, PREVIOUS, SNAPSHOT, RESET, RESET_ALL, CHOOSE_OVERLAY
    }

    /**
     * Null until setType runs, so callers need to set it before reading.
     */
    private Type type;
    /**
     * A colour stored as an int, 0 by default.
     */
    private int color;
    /**
     * Null unless setBrush runs.
     */
    private LEDrawDescription.Brush brush;
    /**
     * Title and message start null and are stored as given.
     */
    private String title;
    private String message;
    /**
     * Defaults to 0; no range check here.
     */
    private int overlayIndex;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public LEDrawDescription.Brush getBrush() {
        return brush;
    }

    public void setBrush(LEDrawDescription.Brush brush) {
        this.brush = brush;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getOverlayIndex() {
        return overlayIndex;
    }

    public void setOverlayIndex(int overlayIndex) {
        this.overlayIndex = overlayIndex;
    }
}
