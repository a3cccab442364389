/*
 * Action of code TYPE_SHOW_POPUP whose content and popup type are both fixed by the constructor.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Shows an element in a popup: type 0 on the page, 1 in a popup screen, 2 full screen.
 */
public class AveActionShowPopup extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private LayoutElementDescription content;
    /**
     * No check here keeps it to 0, 1 or 2.
     */
    private int popupType;

    public AveActionShowPopup(LayoutElementDescription content, int popupType) {
        super(TYPE_SHOW_POPUP);
        this.content = content;
        this.popupType = popupType;
    }

    public LayoutElementDescription getContent() {
        return content;
    }

    public int getPopupType() {
        return popupType;
    }
}
