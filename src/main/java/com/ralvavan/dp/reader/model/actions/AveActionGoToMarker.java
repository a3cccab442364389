/*
 * Action of code TYPE_GO_TO_MARKER whose only data is the marker id. The sub-layout to scroll
 * comes from the inherited targets.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Scrolls the target sub-layout to one of its markers.
 */
public class AveActionGoToMarker extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setMarkerId runs.
     */
    private String markerId;

    public AveActionGoToMarker() {
        super(TYPE_GO_TO_MARKER);
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }
}
