/*
 * Action of code TYPE_CHANGE_CONTENT_INDEX that carries an absolute index and a relative
 * direction, each with its own setter.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Shows another content of the target (image of a collection, page of a sub-layout): the given
 * index, or the previous or next one.
 */
public class AveActionChangeContentIndex extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    public enum Direction {
        NONE, PREVIOUS, NEXT
    }

    /**
     * Defaults to 0.
     */
    private int index;
    /**
     * Independent of index: setting one never resets the other, so a reader sees whatever pair was
     * last set, NONE by default.
     */
    private Direction direction = Direction.NONE;

    public AveActionChangeContentIndex() {
        super(TYPE_CHANGE_CONTENT_INDEX);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }
}
