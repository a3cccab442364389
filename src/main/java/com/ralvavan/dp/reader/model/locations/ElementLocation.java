/*
 * Stores its location as a single string: getLocation and setLocation pass elementID through
 * unparsed, so null or empty round-trips unchanged.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * A layout element of the document, by id.
 */
public class ElementLocation extends ReaderLocation {
    private static final long serialVersionUID = 1L;

    private String elementID;

    @Override
    public int getLocationType() {
        return LOCATION_TYPE_ELEMENT;
    }

    public String getElementID() {
        return elementID;
    }

    @Override
    public String getLocation() {
        return elementID;
    }

    @Override
    public void setLocation(String location) {
        this.elementID = location;
    }
}
