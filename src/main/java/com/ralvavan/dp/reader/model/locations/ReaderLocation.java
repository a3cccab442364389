/*
 * Abstract place in a document, addressed by text, whose subclass is chosen from a numeric type
 * code by the factory methods. Subclasses supply only the code and the text. Ordering, equality
 * and hashing here work from those two values alone, so objects of different subclasses with the
 * same code and text are equal.
 */
package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place in a document, written as text: a page position "section/spread/page", an anchor, a
 * scene or an element id. The type code tells them apart: 1 anchor, 2 scene, 3 element, any
 * other a page position.
 */
public abstract class ReaderLocation implements Serializable, Comparable<ReaderLocation> {
    private static final long serialVersionUID = 1L;

    public static final int LOCATION_TYPE_PAGE = 0;
    public static final int LOCATION_TYPE_ANCHOR = 1;
    public static final int LOCATION_TYPE_SCENE = 2;
    public static final int LOCATION_TYPE_ELEMENT = 3;

    /**
     * Any code other than 1, 2 or 3 falls to the page position, so 0, a negative code or an
     * unknown one such as 7 never fails.
     */
    public static ReaderLocation createReaderLocation(int locationType) {
        switch (locationType) {
            case LOCATION_TYPE_ANCHOR:
                return new AnchorLocation();
            case LOCATION_TYPE_SCENE:
                return new SceneLocation();
            case LOCATION_TYPE_ELEMENT:
                return new ElementLocation();
            default:
                return new PagePositionLocation();
        }
    }

    /**
     * @param locationType the type code as text; text that isn't a number gives a page position.
     */
    public static ReaderLocation createReaderLocation(String locationType) {
        int type = LOCATION_TYPE_PAGE;
        try {
            // A null argument throws from trim and lands in the catch, as "x" does, so both give a
            // page position; " 2 " trims to 2 and gives a scene.
            type = Integer.parseInt(locationType.trim());
        } catch (RuntimeException e) {
            // Not a number: page position.
        }
        return createReaderLocation(type);
    }

    public abstract int getLocationType();

    /**
     * @return the text form, as setLocation reads it.
     */
    public abstract String getLocation();

    public abstract void setLocation(String location);

    @Override
    public int compareTo(ReaderLocation another) {
        // The type code decides first, so an anchor (1) sorts before any scene (2), whatever their
        // text.
        if (getLocationType() != another.getLocationType()) {
            return getLocationType() < another.getLocationType() ? -1 : 1;
        }
        // The text then compares as strings, with null read as empty, so "1/10/0" sorts before
        // "1/2/0".
        String location = getLocation() == null ? "" : getLocation();
        return location.compareTo(another.getLocation() == null ? "" : another.getLocation());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderLocation)) {
            return false;
        }
        ReaderLocation other = (ReaderLocation) o;
        return getLocationType() == other.getLocationType()
                && (getLocation() == null ? other.getLocation() == null : getLocation().equals(other.getLocation()));
    }

    @Override
    public int hashCode() {
        return 31 * getLocationType() + (getLocation() == null ? 0 : getLocation().hashCode());
    }

    @Override
    public String toString() {
        return getLocation();
    }
}
