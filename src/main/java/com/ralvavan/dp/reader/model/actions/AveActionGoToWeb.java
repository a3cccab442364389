/*
 * Action of code TYPE_GO_TO_WEB. The URL and mode are fixed by the constructor, and the four
 * warning texts start null until setWarning fills them together.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Opens a URL, in the reader's web view or (extern mode) in the browser after a warning dialog.
 */
public class AveActionGoToWeb extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String url;
    /**
     * This flag decides whether the warning texts are used at all, since they matter only for the
     * extern mode.
     */
    private boolean externMode;
    private String warningTitle;
    private String warningMessage;
    private String validLabel;
    private String cancelLabel;

    public AveActionGoToWeb(String url, boolean externMode) {
        super(TYPE_GO_TO_WEB);
        this.url = url;
        this.externMode = externMode;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExternMode() {
        return externMode;
    }

    public String getWarningTitle() {
        return warningTitle;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getValidLabel() {
        return validLabel;
    }

    public String getCancelLabel() {
        return cancelLabel;
    }

    /**
     * Overwrites all four texts in one call. A null argument clears that text, and an earlier
     * call's values are not kept.
     */
    public void setWarning(String title, String message, String validLabel, String cancelLabel) {
        this.warningTitle = title;
        this.warningMessage = message;
        this.validLabel = validLabel;
        this.cancelLabel = cancelLabel;
    }
}
