/*
 * Action of code TYPE_GO_TO_ANCHOR. The anchor name is set only by the constructor and never
 * changes afterwards.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to an anchor of the document, by name.
 */
public class AveActionGoToAnchor extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String anchorName;

    public AveActionGoToAnchor(String anchorName) {
        super(TYPE_GO_TO_ANCHOR);
        this.anchorName = anchorName;
    }

    public String getAnchorName() {
        return anchorName;
    }
}
