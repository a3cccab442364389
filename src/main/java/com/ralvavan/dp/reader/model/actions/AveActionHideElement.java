/*
 * Action of code TYPE_HIDE_ELEMENT whose three values are set only in the constructor and have no
 * setters.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Shows (hidden 0), hides (1) or toggles (any other value) its targets, fading over the duration
 * in ms. A persistent action keeps the state of the targets' group.
 */
public class AveActionHideElement extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Any value other than 0 or 1 toggles, e.g. 2 or -1.
     */
    private int hidden;
    /**
     * A double in milliseconds; 0 gives no fade time.
     */
    private double fadeDuration;
    private boolean persistent;

    public AveActionHideElement(int hidden, double fadeDuration, boolean persistent) {
        super(TYPE_HIDE_ELEMENT);
        this.hidden = hidden;
        this.fadeDuration = fadeDuration;
        this.persistent = persistent;
    }

    public int getHidden() {
        return hidden;
    }

    public double getFadeDuration() {
        return fadeDuration;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
