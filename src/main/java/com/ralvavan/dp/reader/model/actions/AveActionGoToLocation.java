/*
 * Action of code TYPE_GO_TO_LOCATION. The location type code and text are both set once in the
 * constructor and have no setters.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a reader location given by its type code and text (see ReaderLocation).
 */
public class AveActionGoToLocation extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int locationType;
    private String location;

    public AveActionGoToLocation(int locationType, String location) {
        super(TYPE_GO_TO_LOCATION);
        // Neither value is checked against known location types here.
        this.locationType = locationType;
        this.location = location;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getLocation() {
        return location;
    }
}
