/*
 * Stores its location as a single string: getLocation and setLocation pass anchorName through
 * unparsed, so null or empty round-trips unchanged.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * An anchor of the document, by name.
 */
public class AnchorLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String anchorName;

    @Override
    public int getLocationType() {
        return LOCATION_TYPE_ANCHOR;
    }

    public String getAnchorName() {
        return anchorName;
    }

    @Override
    public String getLocation() {
        return anchorName;
    }

    @Override
    public void setLocation(String location) {
        this.anchorName = location;
    }
}
