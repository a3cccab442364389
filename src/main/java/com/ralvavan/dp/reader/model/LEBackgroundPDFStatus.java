/*
 * Adds one observable value to Status, the preview's LoadState, which starts as None.
 * setPreviewState stores the new state, then fires a PREVIEW_STATE property change with the old
 * and new states.
 */
package com.ralvavan.dp.reader.model;

/**
 * Status of a PDF background, which also follows the state of its page preview.
 */
public class LEBackgroundPDFStatus extends Status {
    private static final long serialVersionUID = 1L;

    public enum Properties {
        PREVIEW_STATE
    }

    private LoadState previewState = LoadState.None;

    public LoadState getPreviewState() {
        return previewState;
    }

    public void setPreviewState(LoadState previewState) {
        LoadState old = this.previewState;
        this.previewState = previewState;
        getPropertyChangeSupport().firePropertyChange(Properties.PREVIEW_STATE.toString(), old, previewState);
    }
}
